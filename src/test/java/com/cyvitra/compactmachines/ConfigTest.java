/*
 * Runs the config files and the in-game config tools against one game folder, in a fixed order.
 * The first test depends on the folder being empty at boot, and it leaves edited files and
 * settings behind. Later tests use the live rules: a debugger cell toggle, a snapshot export and
 * bundle import, a config editor selection and the log session files. The static helpers read and
 * deleteTree are also used by ConfigRulesTest. Screen helpers render through TestHost and click
 * child widgets by their index in children().
 */
package com.cyvitra.compactmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.config.ModConfigPaths;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModItems;
import com.cyvitra.compactmachines.world.screen.ConfigDebugScreen;
import com.cyvitra.compactmachines.world.screen.ConfigEditorScreen;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.TrialBlockEntityTickerGate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The config files, the config debugger item and screen, the config editor block and the log sessions. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigTest {
    /**
     * The mod's config folder inside the game config directory. It is deleted before boot and
     * again after the last test.
     */
    static final Path DIR = FMLPaths.CONFIGDIR.get().resolve("ggg_moduleworks");

    /** The mod's first start on this game folder; the folder is removed again so later test classes start fresh. */
    @BeforeAll
    static void firstStart() throws IOException {
        // Deleting first makes the boot a true first start, so every file is written from scratch.
        deleteTree(DIR);
        TestHost.boot();
    }

    @AfterAll
    static void removeConfig() throws IOException {
        deleteTree(DIR);
    }

    @Test
    @Order(1)
    void firstStartWritesTheFilesAndTheNextStartReadsThemBackAndUsesTheSettings() throws IOException {
        // The count of registered items minus one is what both the rules file and the cache hold.
        int items = BuiltInRegistries.ITEM.keySet().size() - 1;
        JsonObject rules = read(ModConfigPaths.itemConfigFile());
        assertEquals(items, rules.getAsJsonObject("items").size());
        // Milk bucket is a simulation product only. The exact string also pins down the six keys
        // and their order in the file.
        assertEquals("{\"can_use_in_space\":false,\"can_simulate\":true,\"slow_tick\":false,\"material_blacklist\":false,"
            + "\"warmup_cleanup_whitelist\":false,\"strong_cleanup_whitelist\":false}", rules.getAsJsonObject("items").get("minecraft:milk_bucket").toString());
        JsonObject cache = read(ModConfigPaths.registryCacheFile());
        assertEquals(items, cache.getAsJsonArray("items").size());
        // The cache maps the chest block back to the chest item, its mother item.
        assertEquals("minecraft:chest", cache.getAsJsonObject("block_to_item").getAsJsonObject("minecraft:chest").get("mother_item_id").getAsString());
        // These default settings give 1400 trial ticks, and the slow-tick factor of 4 in force at
        // first start.
        assertEquals("{\"trial_warmup_ticks\":200,\"trial_counting_ticks\":1200,\"slow_tick_factor\":4,\"output_rounding_tolerance_percent\":5}",
            read(ModConfigPaths.settingsFile()).toString());

        // The rules are edited on disk so the milk bucket may go into space, and the settings are
        // given new numbers. The second server start must pick both up.
        rules.getAsJsonObject("items").getAsJsonObject("minecraft:milk_bucket").addProperty("can_use_in_space", true);
        Files.writeString(ModConfigPaths.itemConfigFile(), rules.toString());
        Files.writeString(ModConfigPaths.settingsFile(),
            "{\"trial_warmup_ticks\": 60, \"trial_counting_ticks\": 400, \"slow_tick_factor\": 3, \"output_rounding_tolerance_percent\": 9}");
        MinecraftServer server = new MinecraftServer();
        server.start();

        assertTrue(ConfigDebugService.canUseInSpace(new ItemStack(Items.MILK_BUCKET)));
        // generated_at is unchanged, so the second start did not write the registry cache again.
        assertEquals(cache.get("generated_at"), read(ModConfigPaths.registryCacheFile()).get("generated_at"));
        ItemStack template = TrialTemplateData.createCertifiedTemplate(new ItemStack(Items.IRON_INGOT), 23, 5, Map.of());
        // The tolerance stored in a new template comes from the settings file, now 9.
        assertEquals(9, template.get(DataComponents.CUSTOM_DATA).copyTag().getCompound("GggTrialTemplate").getInt("OutputRoundingTolerancePercent"));
        // 60 warmup ticks plus 400 counting ticks is 460 ticks, and 460 / 20 gives 23 seconds.
        assertEquals(23, GggCompactMachinesConfig.trialSeconds());
        ServerLevel compact = server.getLevel(MinecraftServer.COMPACT_WORLD);
        compact.setBlockAndUpdate(BlockPos.ZERO, ModBlocks.CONFIG_EDITOR.get().defaultBlockState());
        BlockEntity editor = compact.getBlockEntity(BlockPos.ZERO);
        StringBuilder skips = new StringBuilder();
        // With slow_tick_factor 3, the config editor block runs on only one of every three server
        // ticks. Six ticks therefore read as skip, skip, tick, twice.
        for (int tick = 0; tick < 6; tick++) {
            server.tickServer();
            skips.append(TrialBlockEntityTickerGate.shouldSkipTick(editor) ? 's' : 'T');
        }
        assertEquals("ssTssT", skips.toString());
    }

    @Test
    @Order(2)
    void debuggerPagesTwelveItemsAndACellToggleIsSavedAndUsedAtOnce() throws IOException {
        ServerPlayer player = TestHost.startWithPlayer(MinecraftServer.COMPACT_WORLD, new BlockPos(0, 64, 0));
        player.getInventory().setItem(1, new ItemStack(Items.DIAMOND));
        // One tick is enough for the compact world to take out an item it does not allow.
        player.server.tickServer();
        assertTrue(player.getInventory().getItem(1).isEmpty(), "a diamond is not allowed in the compact world by default");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIG_DEBUGGER.get()));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        ConfigDebugScreen screen = TestHost.screen(ConfigDebugScreen.class);
        int items = BuiltInRegistries.ITEM.keySet().size() - 1;
        List<String> texts = texts(screen);
        // The debugger opens on the wildcard namespace, the all-items filter and page 1 of the
        // full count.
        assertTrue(texts.containsAll(List.of("模组: *", "当前: 全部", pageLine(1, items))), texts.toString());
        // A full first page shows 12 rows of six cells, each drawn as one of three symbols.
        assertEquals(12 * 6, texts.stream().filter(Set.of("√", "×", "-")::contains).count());

        clickWidget(screen, 5);
        assertTrue(texts(screen).contains(pageLine(2, items)), "the page button on a full page turns the page");
        clickWidget(screen, 4);
        // After a first start no item is unconfigured. The page line is therefore page 1 of 1 with
        // a total of 0, from the max(1, …) in pageLine.
        TestHost.click(screen, "未配置");
        assertTrue(texts(screen).containsAll(List.of("当前: 未配置", pageLine(1, 0))));
        TestHost.click(screen, "全部");
        // Each press of ">" steps to the next namespace after "*", in availableNamespaces order.
        // Each namespace's total leaves out its air entry.
        for (String namespace : namespaces()) {
            TestHost.click(screen, ">");
            long inNamespace = BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(namespace) && !id.getPath().equals("air")).count();
            assertTrue(texts(screen).containsAll(List.of("模组: " + namespace, pageLine(1, (int) inNamespace))), namespace);
        }

        // Looks for the diamond's row in the list currently shown, which is the namespace reached
        // last in the loop above.
        int row = 0;
        while (!Items.DIAMOND.equals(BuiltInRegistries.ITEM.get(screen.getMenu().itemId(row)))) {
            row++;
        }
        // The space column sits at x 142 and rows start at y 48, 18 px apart. For example, row 2
        // is clicked at y 48 + 36 + 1, one pixel inside the cell.
        screen.mouseClicked(screen.getGuiLeft() + 142 + 1, screen.getGuiTop() + 48 + row * 18 + 1, 0);

        // The toggle is written to the rules file straight away.
        assertTrue(read(ModConfigPaths.itemConfigFile()).getAsJsonObject("items").getAsJsonObject("minecraft:diamond").get("can_use_in_space").getAsBoolean());
        player.getInventory().setItem(1, new ItemStack(Items.DIAMOND));
        player.server.tickServer();
        // The next tick leaves the diamond in place, because the in-memory rule changed together
        // with the file.
        assertEquals(Items.DIAMOND, player.getInventory().getItem(1).getItem());
    }

    @Test
    @Order(3)
    void sneakingDebuggerExportsASnapshotAndImportsTheBundleOnABlock() throws IOException {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIG_DEBUGGER.get()));
        player.setShiftKeyDown(true);
        // Using the debugger while sneaking exports a snapshot instead of opening the screen.
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        int items = BuiltInRegistries.ITEM.keySet().size() - 1;
        String exported = TestHost.lastMessage(player);
        assertTrue(exported.startsWith("Exported " + items + " items in " + namespaces().size() + " namespaces to "), exported);
        // The snapshot path is whatever follows the last " to ". The +4 skips that separator.
        Path snapshot = Path.of(exported.substring(exported.lastIndexOf(" to ") + 4));
        assertEquals(items, read(snapshot).getAsJsonArray("items").size());

        BlockPos block = new BlockPos(1, 63, 0);
        player.serverLevel().setBlockAndUpdate(block, Blocks.STONE.defaultBlockState());
        Path bundle = DIR.resolve("import_bundle.json");
        // Using the sneaking debugger on a block imports DIR/import_bundle.json. With no file
        // there, the error is snapshot_not_found.
        TestHost.use(player, block);
        assertEquals("Import from " + bundle + " failed: snapshot_not_found", TestHost.lastMessage(player));
        // A bundle with the wrong format string fails with snapshot_invalid_format. One with no
        // items array fails with snapshot_missing_items.
        Files.writeString(bundle, "{\"format\": \"other\", \"items\": []}");
        TestHost.use(player, block);
        assertTrue(TestHost.lastMessage(player).endsWith("failed: snapshot_invalid_format"));
        Files.writeString(bundle, "{\"format\": \"ggg_moduleworks_snapshot\"}");
        TestHost.use(player, block);
        assertTrue(TestHost.lastMessage(player).endsWith("failed: snapshot_missing_items"));

        // [\s\S]*? crosses line breaks but stops at the first can_use_in_space after the iron
        // ingot's item_id. Only that entry's flag is flipped.
        Files.writeString(bundle, Files.readString(snapshot).replaceFirst(
            "(\"item_id\": \"minecraft:iron_ingot\"[\\s\\S]*?\"can_use_in_space\": )false", "$1true"));
        TestHost.use(player, block);
        assertEquals("Imported and reloaded the config from " + bundle, TestHost.lastMessage(player));
        assertTrue(ConfigDebugService.canUseInSpace(new ItemStack(Items.IRON_INGOT)));
        // The imported rule is live at once and is also written through to the rules file.
        assertTrue(read(ModConfigPaths.itemConfigFile()).getAsJsonObject("items").getAsJsonObject("minecraft:iron_ingot").get("can_use_in_space").getAsBoolean());
    }

    @Test
    @Order(4)
    void configEditorSelectsTheHeldItemTogglesItsRulesAndClears() throws IOException {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        BlockPos pos = new BlockPos(2, 64, 0);
        TestHost.place(player, new ItemStack(ModItems.CONFIG_EDITOR.get()), pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLD_INGOT, 3));
        // Using the editor while holding an item selects that item.
        TestHost.use(player, pos);
        ConfigEditorScreen screen = TestHost.screen(ConfigEditorScreen.class);
        // The selected id is cut to fit the panel. The slow-tick, warmup and strong cleanup rows
        // show as not configurable for this item, matching the block-only flags in
        // ConfigRulesTest.
        assertEquals("minecraft:gold_ingo|空间可用 未加入|可做模拟产物 已加入|建造态减速 不可配置|材料黑名单 未加入|暖机清理 不可配置|强清理 不可配置",
            editorRows(screen));
        assertEquals(3, player.getMainHandItem().getCount(), "selecting keeps the held item");

        // Child widgets 0 and 3 are the toggles for the space row and the material blacklist row,
        // as the next assertion shows.
        clickWidget(screen, 0);
        clickWidget(screen, 3);
        assertEquals("minecraft:gold_ingo|空间可用 已加入|可做模拟产物 已加入|建造态减速 不可配置|材料黑名单 已加入|暖机清理 不可配置|强清理 不可配置",
            editorRows(screen));
        JsonObject saved = read(ModConfigPaths.itemConfigFile()).getAsJsonObject("items").getAsJsonObject("minecraft:gold_ingot");
        assertTrue(saved.get("can_use_in_space").getAsBoolean() && saved.get("material_blacklist").getAsBoolean());
        // Besides being saved, the blacklist entry is live in the runtime rules.
        assertTrue(ConfigDebugService.isMaterialBlacklisted("minecraft:gold_ingot"));

        // Button 1 is a right click. On that spot it clears the selection, which leaves the id
        // empty and every row not configurable.
        screen.mouseClicked(screen.getGuiLeft() + 19, screen.getGuiTop() + 27, 1);
        assertEquals("|空间可用 不可配置|可做模拟产物 不可配置|建造态减速 不可配置|材料黑名单 不可配置|暖机清理 不可配置|强清理 不可配置", editorRows(screen));
        assertTrue(texts(screen).contains("已清除选择。"));
    }

    @Test
    @Order(5)
    void aServerRunIsOneLogSessionHoldingTheLinesOfTheJobs() throws IOException {
        // Each server start must add exactly one new session- file to the log directory.
        Set<Path> before = sessionFiles();
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        Set<Path> started = sessionFiles();
        started.removeAll(before);
        assertEquals(1, started.size());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIG_DEBUGGER.get()));
        player.setShiftKeyDown(true);
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Stopping the server closes the session. The reload afterwards logs to runtime.log
        // instead.
        player.server.stopServer();
        ConfigDebugService.reloadRuntimeRules();

        List<String> lines = Files.readAllLines(started.iterator().next());
        assertTrue(lines.get(0).endsWith("[SESSION] start reason=server_started"), lines.get(0));
        assertTrue(lines.stream().anyMatch(line -> line.contains("[PLAYER] login player=Tester")));
        assertTrue(lines.stream().anyMatch(line -> line.contains("[CONFIG] export player=Tester") && line.contains("success=true")));
        // The session file opens with the start line and ends with the stop line. The login and
        // export lines fall in between.
        assertTrue(lines.get(lines.size() - 1).endsWith("[SESSION] stop reason=server_stopped"));
        List<String> after = Files.readAllLines(ModConfigPaths.logDirectory().resolve("runtime.log"));
        assertTrue(after.get(after.size() - 1).contains("[CONFIG] settings_loaded"), "lines after the session go to runtime.log");
    }

    /**
     * Parses the whole file as one JSON object. ConfigRulesTest uses it as well.
     */
    static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * If root is missing, nothing happens.
     */
    static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order sorts deeper paths first, so each directory is empty by the time
                // it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }

    /**
     * One entry per line of the screen's text as TestHost renders it.
     */
    private static List<String> texts(Screen screen) {
        return List.of(TestHost.render(screen).split("\n"));
    }

    /** The page line of the debugger: one-based page, 12 rows a page. */
    private static String pageLine(int page, long total) {
        // (total + 11) / 12 rounds the page count up, with at least 1. For example, 25 items give
        // 36 / 12 = 3 pages, so "页 1/3  共 25", and 0 items give "页 1/1  共 0".
        return "页 " + page + "/" + Math.max(1, (total + 11) / 12) + "  共 " + total;
    }

    private static void clickWidget(Screen screen, int index) {
        // The index follows the order of the screen's children(). The left click lands one pixel
        // inside the widget's top-left corner.
        AbstractWidget widget = screen.children().get(index);
        screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }


    /** The selected id (cut to the panel), then each toggle row's label and state as the screen drew them. */
    private static String editorRows(ConfigEditorScreen screen) {
        // After the TestHost render, a second render into a fresh GuiGraphics captures each text
        // with its position. Empty strings are then dropped.
        TestHost.render(screen);
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        int top = screen.getGuiTop();
        List<GuiGraphics.Text> drawn = graphics.texts.stream().filter(text -> !text.text().isEmpty()).toList();
        // The selected id is drawn at top + 40. With nothing selected it comes out as an empty
        // string.
        String selected = drawn.stream().filter(text -> text.y() == top + 40).map(GuiGraphics.Text::text).findFirst().orElse("");
        // Rows start at top + 63 and are 20 px apart. Texts on the same y are joined by a space,
        // the TreeMap keeps rows in y order, and the rows are joined by "|". For example, top + 83
        // is the second row.
        return selected + "|" + drawn.stream().filter(text -> text.y() >= top + 63 && (text.y() - top - 63) % 20 == 0)
            .collect(Collectors.groupingBy(GuiGraphics.Text::y, TreeMap::new, Collectors.mapping(GuiGraphics.Text::text, Collectors.joining(" "))))
            .values().stream().collect(Collectors.joining("|"));
    }

    private static Set<Path> sessionFiles() throws IOException {
        try (Stream<Path> files = Files.list(ModConfigPaths.logDirectory())) {
            // Collects every file in the log directory whose name starts with "session-". Callers
            // subtract one set from another to find the files a start created.
            return files.filter(path -> path.getFileName().toString().startsWith("session-")).collect(Collectors.toCollection(HashSet::new));
        }
    }

    private static List<String> namespaces() {
        // Drops the "*" wildcard so only real namespaces remain.
        return ConfigDebugService.availableNamespaces().stream().filter(namespace -> !namespace.equals("*")).toList();
    }
}
