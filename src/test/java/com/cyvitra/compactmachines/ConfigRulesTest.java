/*
 * Checks how the per-item rules are built from defaults, read back from the rules file, imported
 * from a snapshot bundle and rebuilt from damaged files. Before each test, the item and settings
 * files are deleted and the rules are reloaded, so every test starts from freshly written
 * defaults. Each test then writes or edits JSON on disk and reloads. It checks the outcome as a
 * compact six-bit string per item from flags(), alongside the query methods of
 * GggCompactMachinesConfig and ConfigDebugService. The config folder it shares with ConfigTest is
 * removed once all tests have run.
 */
package com.cyvitra.compactmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.config.ModConfigPaths;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the item rules file is made and read by. Each test starts from the default files. */
class ConfigRulesTest {
    /**
     * The trial stress output is the block used for the case where the slow-tick flag stays off
     * whatever the file or a toggle says.
     */
    private static final String STRESS_OUTPUT = "ggg_moduleworks:trial_stress_output";

    @BeforeAll
    static void boot() {
        TestHost.boot();
    }

    @BeforeEach
    void defaultFiles() throws IOException {
        // With both files gone, the reload writes fresh defaults. The registry cache file is not
        // deleted here, so it carries over between tests.
        Files.deleteIfExists(ModConfigPaths.itemConfigFile());
        Files.deleteIfExists(ModConfigPaths.settingsFile());
        ConfigDebugService.reloadRuntimeRules();
    }

    @AfterAll
    static void removeConfig() throws IOException {
        // Removes the whole mod config folder, which ConfigTest also uses.
        ConfigTest.deleteTree(ConfigTest.DIR);
    }

    /** The six flags of each item, in column order, 1 for on. */
    private static String flags(String... itemIds) {
        // Columns are space, simulation, slow tick, material blacklist, warmup cleanup whitelist
        // and strong cleanup whitelist. For example, a chest with space, slow tick and both
        // cleanup flags on comes out as "chest=101011". Items are joined by single spaces in
        // argument order.
        return List.of(itemIds).stream().map(id -> {
            ConfigDebugService.Entry entry = ConfigDebugService.entryForItem(ResourceLocation.parse(id));
            // The namespace is cut off at the first colon. An id with no colon gives indexOf -1,
            // so the substring starts at 0 and keeps the whole id.
            return id.substring(id.indexOf(':') + 1) + "=" + bit(entry.inSpaceOnly()) + bit(entry.inSimulationOnly()) + bit(entry.inSlowTick())
                + bit(entry.inMaterialBlacklist()) + bit(entry.inWarmupCleanupWhitelist()) + bit(entry.inStrongCleanupWhitelist());
        }).collect(Collectors.joining(" "));
    }

    private static String bit(boolean on) {
        return on ? "1" : "0";
    }

    @Test
    void defaultsFollowWorldFormsBlockFormsAndTheListedItems() {
        // World forms go into space, the rest are simulation products; redstone and string are both,
        // the mod's own items only go into space; block forms slow-tick and chests are kept by cleanups.
        assertEquals("minecart=100000 water_bucket=100000 milk_bucket=010000 diamond=010000 redstone=110000 string=110000"
                + " certified_item_template=100000 stone=101000 chest=101011 input_stat_block=101000",
            flags("minecraft:minecart", "minecraft:water_bucket", "minecraft:milk_bucket", "minecraft:diamond", "minecraft:redstone",
                "minecraft:string", "ggg_moduleworks:certified_item_template", "minecraft:stone", "minecraft:chest", "ggg_moduleworks:input_stat_block"));
        // The chest's fifth column is also seen through the config query. Stone, with that column
        // at 0, is not whitelisted.
        assertTrue(GggCompactMachinesConfig.isWarmupCleanupWhitelisted("minecraft:chest"));
        assertFalse(GggCompactMachinesConfig.isWarmupCleanupWhitelisted("minecraft:stone"));
    }

    @Test
    void readingTheFileForcesBlockOnlyFlagsOffFoldsLegacyKeysAndFillsInMissingItems() throws IOException {
        // Diamond sets every flag, including the block-only ones. Chest uses only the legacy keys
        // weak_cleanup_whitelist and clear_inventory_whitelist. Stone sets only simulation, and
        // dirt is left out.
        Files.writeString(ModConfigPaths.itemConfigFile(), """
            {"format": "ggg_moduleworks_item_config", "items": {
              "minecraft:diamond": {"can_use_in_space": true, "can_simulate": true, "slow_tick": true, "material_blacklist": true,
                                    "warmup_cleanup_whitelist": true, "strong_cleanup_whitelist": true, "clear_inventory_whitelist": true},
              "minecraft:chest": {"weak_cleanup_whitelist": true, "clear_inventory_whitelist": true},
              "minecraft:stone": {"can_simulate": true}
            }}""");
        ConfigDebugService.reloadRuntimeRules();

        // Diamond keeps space, simulation and material blacklist but loses slow tick and both
        // cleanup flags, giving 110100. The chest's two legacy keys come out as the warmup and
        // strong cleanup columns, and its other columns are 0 because the entry omits them. Stone
        // gets 010000 from its single key. Dirt, absent from the file, is filled in with its
        // default 101000.
        assertEquals("diamond=110100 chest=000011 stone=010000 dirt=101000", flags("minecraft:diamond", "minecraft:chest", "minecraft:stone", "minecraft:dirt"));
        assertTrue(GggCompactMachinesConfig.isMaterialBlacklisted("minecraft:diamond"));
        assertTrue(GggCompactMachinesConfig.isStrongCleanupWhitelisted("minecraft:chest"));
        // Stone's file entry leaves space off, so the live check refuses it even though its
        // default would allow it.
        assertFalse(ConfigDebugService.canUseInSpace(new ItemStack(Items.STONE)));
    }

    @Test
    void slowTickExclusionsHoldWhateverTheFileOrAToggleSays() throws IOException {
        // By default the stress output has only the space column on, with slow tick at 0.
        assertEquals("trial_stress_output=100000", flags(STRESS_OUTPUT));
        String file = Files.readString(ModConfigPaths.itemConfigFile());
        // [^}]* keeps the match inside the stress output's own entry up to its slow_tick key. $1
        // puts that prefix back, so only its false becomes true.
        Files.writeString(ModConfigPaths.itemConfigFile(), file.replaceFirst(
            "(\"" + STRESS_OUTPUT + "\": \\{[^}]*\"slow_tick\": )false", "$1true"));
        ConfigDebugService.reloadRuntimeRules();
        assertEquals("trial_stress_output=100000", flags(STRESS_OUTPUT));

        // Toggling the slow-tick column for this block also leaves it excluded.
        ConfigDebugService.toggle(ResourceLocation.parse(STRESS_OUTPUT), ConfigDebugService.Column.SLOW_TICK);
        assertFalse(ConfigDebugService.isSlowTickBlock(ResourceLocation.parse(STRESS_OUTPUT)));
        // The exclusion is per block: another block of the mod still slow-ticks.
        assertTrue(ConfigDebugService.isSlowTickBlock(ResourceLocation.parse("ggg_moduleworks:template_producer")));
    }

    @Test
    void damagedFilesAreRebuiltOrReadAsDefaults() throws IOException {
        // Each of the three files is cut off mid-JSON. The settings file also has a non-numeric
        // slow_tick_factor.
        Files.writeString(ModConfigPaths.itemConfigFile(), "{\"items\": {\"minecraft:dirt\": ");
        Files.writeString(ModConfigPaths.registryCacheFile(), "[1, 2");
        Files.writeString(ModConfigPaths.settingsFile(), "{\"slow_tick_factor\": \"fast\", \"trial_warmup_ticks\": 400");
        ConfigDebugService.reloadRuntimeRules();

        // The rules file is rebuilt with one entry per registered item except one, the same count
        // ConfigTest expects on a first start.
        assertEquals(BuiltInRegistries.ITEM.keySet().size() - 1, ConfigTest.read(ModConfigPaths.itemConfigFile()).getAsJsonObject("items").size());
        assertEquals("ggg_moduleworks_registry_cache", ConfigTest.read(ModConfigPaths.registryCacheFile()).get("format").getAsString());
        assertTrue(ConfigDebugService.canUseInSpace(new ItemStack(Items.DIRT)));
        // The settings fall back to defaults: 200 warmup ticks plus 1200 counting ticks is 1400
        // ticks, and 1400 / 20 gives 70 seconds.
        assertEquals(70, GggCompactMachinesConfig.trialSeconds());
    }

    @Test
    void importFoldsLegacyKeysAndGatesBlockOnlyFlags() throws IOException {
        // A null path resolves to the default bundle location. The bundle mixes a legacy key,
        // block-only flags on a plain item, an id no registry holds and an entry with no item_id.
        Files.writeString(ModConfigPaths.resolveSnapshotImportPath(null), """
            {"format": "ggg_moduleworks_snapshot", "items": [
              {"item_id": "minecraft:chest", "config": {"weak_cleanup_whitelist": true}},
              {"item_id": "minecraft:diamond", "config": {"can_use_in_space": true, "slow_tick": true, "strong_cleanup_whitelist": true}},
              {"item_id": "othermod:gone", "config": {"can_simulate": true}},
              {"config": {"can_simulate": true}}
            ]}""");
        // The unknown id and the entry without an id do not make the import fail.
        assertTrue(ConfigDebugService.importBundleAndReload().success());

        // The chest gets only the warmup column from its legacy key, so 000010. Diamond keeps
        // space but drops slow tick and strong cleanup, giving 100000. Stone is not in the bundle
        // and keeps its default 101000.
        assertEquals("chest=000010 diamond=100000 stone=101000", flags("minecraft:chest", "minecraft:diamond", "minecraft:stone"));
        assertFalse(GggCompactMachinesConfig.isStrongCleanupWhitelisted("minecraft:chest"));
    }
}
