/*
 * Drives the Input Stat block and the compact-world rules end to end: each test places blocks as a
 * player, clicks the Input Stat screen and ticks the server, then checks the block entity, the
 * phase kept by CompactTrialState, the player's game mode and the rendered screen text. The
 * helpers build the usual set-up in order: a player in a walled room with the stat at STAT, the
 * screen opened by using that block, then Start Building and a certified iron template
 * shift-clicked into the sample slot. The phase moves from FROZEN_LOCKED to FROZEN_BUILDING, into
 * a running trial and back to building.
 */
package com.cyvitra.compactmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.cyvitra.compactmachines.compat.create.TrialStressOutputBlockEntity;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.world.block.entity.EnergyInputSourceBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.ItemInputSourceBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerBlockEntity;
import com.cyvitra.compactmachines.world.screen.InputStatScreen;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;
import com.cyvitra.compactmachines.world.trial.TrialPhase;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

/** The Input Stat trial and the compact-world rules, each job played from the start as a player. */
class TrialTest {
    /**
     * Inclusive corners of the test room; the screen reports them as the range 0,64,0 -> 8,68,8,
     * and canPlayersBuild is checked at MAX to show the far corner still counts as inside.
     */
    static final BlockPos MIN = new BlockPos(0, 64, 0);
    static final BlockPos MAX = new BlockPos(8, 68, 8);
    /**
     * Centre of the room's bottom layer, where every test here that uses the stat puts it.
     */
    static final BlockPos STAT = new BlockPos(4, 64, 4);
    /**
     * Refusal message for items outside the compact-world whitelist, compared against the player's
     * chat messages.
     */
    static final String NOT_WHITELISTED = "该物品不在试炼空间白名单内。";

    /** A player logged in inside a walled room of the compact world, with an Input Stat placed in it. */
    static ServerPlayer playerInRoomWithStat() {
        // The player spawns at 1,64,1, a cell inside the room's bounds, and the walls are built
        // around them afterwards.
        ServerPlayer player = TestHost.startWithPlayer(MinecraftServer.COMPACT_WORLD, new BlockPos(1, 64, 1));
        TestHost.buildRoom(player.serverLevel(), MIN, MAX);
        // Placing is expected to succeed because the room exists; the boundary test below has to
        // set the block directly where there is no room.
        assertEquals(InteractionResult.SUCCESS, TestHost.place(player, new ItemStack(ModBlocks.INPUT_STAT.get()), STAT));
        return player;
    }

    static InputStatScreen open(ServerPlayer player) {
        // Using the block opens the Input Stat menu; the client screen of that class is returned
        // for clicks and rendering.
        TestHost.use(player, STAT);
        return TestHost.screen(InputStatScreen.class);
    }

    static InputStatBlockEntity stat(ServerPlayer player) {
        return (InputStatBlockEntity) player.level().getBlockEntity(STAT);
    }

    static IItemHandler counter(ServerPlayer player) {
        // The stat's own item handler, asked for with no side; the trial counts what goes in here,
        // and stacks that differ from the sample come back as the remainder.
        return player.level().getCapability(Capabilities.ItemHandler.BLOCK, STAT, null);
    }

    static ItemStack itemTemplate(Item item) {
        // A certified item template names only the item id; a finished trial replaces it with a
        // factory master template that carries counts and materials.
        return TrialTemplateData.createCertifiedItemTemplate(BuiltInRegistries.ITEM.getKey(item));
    }

    static ResourceLocation id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    /** Shift-clicks the first main-inventory slot (menu slot 1) into the sample slot. */
    static void shiftClickTemplateIn(ServerPlayer player, InputStatScreen screen, ItemStack template) {
        // Inventory index 9 is the first main slot after the nine hotbar slots, which the menu
        // shows as slot 1.
        player.getInventory().setItem(9, template);
        player.server.tickServer();
        // Shift is held only for this click and released right after, so later clicks in the same
        // test are plain clicks.
        Screen.setShiftDown(true);
        // The offsets 9,85 from the GUI's top-left corner are where that slot is drawn.
        screen.mouseClicked(screen.getGuiLeft() + 9, screen.getGuiTop() + 85, 0);
        Screen.setShiftDown(false);
    }

    /** Building started from the screen and an iron template in the sample slot; the screen stays open. */
    static InputStatScreen readyForTrial(ServerPlayer player) {
        InputStatScreen screen = open(player);
        TestHost.render(screen);
        // Start Building comes first and the sample goes in afterwards, the same order the full
        // trial test follows.
        TestHost.click(screen, "Start Building");
        shiftClickTemplateIn(player, screen, itemTemplate(Items.IRON_INGOT));
        // Rendered again after the sample changed; every labelled click in these tests follows a
        // render of the screen.
        TestHost.render(screen);
        return screen;
    }


    /**
     * Plays one full run: Start Building enters FROZEN_BUILDING, a small factory is built, and
     * Start Trial turns the player into a spectator while the stat counts iron. The count-down is
     * 200 warmup ticks (5 + 195) and then 1200 counting ticks (1 + 1199), which is 60 seconds at
     * 20 ticks a second and matches trialSeconds 60 in the master template.
     */
    @Test
    void trialFromBuildingToMasterTemplateThenRevert() {
        ServerPlayer player = playerInRoomWithStat();
        ServerLevel level = player.serverLevel();
        InputStatScreen screen = open(player);
        assertTrue(TestHost.render(screen).contains("状态: 待开始"));
        TestHost.click(screen, "Start Building");
        assertTrue(TestHost.render(screen).contains("范围: 0,64,0 -> 8,68,8"));
        assertEquals(TrialPhase.FROZEN_BUILDING, CompactTrialState.phase());

        // The factory: two stone, a chest holding dirt, an item and an energy source, and a producer
        // whose deployable template needs three stone.
        TestHost.place(player, new ItemStack(Items.STONE), new BlockPos(2, 64, 7));
        TestHost.place(player, new ItemStack(Items.STONE), new BlockPos(3, 64, 7));
        // The dirt put in this chest is not listed among the master's materials, and the chest is
        // found empty once the trial ends.
        TestHost.place(player, new ItemStack(Items.CHEST), new BlockPos(7, 64, 1));
        ((ChestBlockEntity) level.getBlockEntity(new BlockPos(7, 64, 1))).setItem(0, new ItemStack(Items.DIRT, 5));
        TestHost.place(player, new ItemStack(ModBlocks.ITEM_INPUT_SOURCE.get()), new BlockPos(1, 66, 7));
        ((ItemInputSourceBlockEntity) level.getBlockEntity(new BlockPos(1, 66, 7))).getContainer().setItem(0, itemTemplate(Items.GOLD_INGOT));
        TestHost.place(player, new ItemStack(ModBlocks.ENERGY_INPUT_SOURCE.get()), new BlockPos(7, 66, 7));
        EnergyInputSourceBlockEntity energy = (EnergyInputSourceBlockEntity) level.getBlockEntity(new BlockPos(7, 66, 7));
        // Whatever output per tick the source settles on is what the master template records as
        // energyPerTick.
        energy.adjustOutputPerTick(40);
        TestHost.place(player, new ItemStack(ModBlocks.TEMPLATE_PRODUCER.get()), new BlockPos(7, 68, 1));
        // The producer's template asks for 3 stone, which with the 2 stone placed above gives the
        // 5 stone in the master's materials.
        ItemStack nested = TrialTemplateData.copyCertifiedTemplate(
            TrialTemplateData.createCertifiedTemplate(new ItemStack(Items.GOLD_INGOT), 60, 10, Map.of(id(Items.STONE), 3)), null);
        ((TemplateProducerBlockEntity) level.getBlockEntity(new BlockPos(7, 68, 1))).getTemplateContainer().setItem(0, nested);

        shiftClickTemplateIn(player, screen, itemTemplate(Items.IRON_INGOT));
        // The shift-click moved the template into slot 0 of the input container, the sample slot.
        assertTrue(TrialTemplateData.isCertifiedItemTemplate(stat(player).getInputContainer().getItem(0)));
        TestHost.render(screen);
        TestHost.click(screen, "Start Trial");
        assertEquals(GameType.SPECTATOR, player.gameMode.getGameModeForPlayer());
        assertTrue(CompactTrialState.isTrialRunning(level, STAT));

        IItemHandler counter = counter(player);
        // Diamonds do not match the iron sample, so all 4 come back as the remainder; the 2 iron
        // are taken and later show as the warmup count of 2.
        assertEquals(4, counter.insertItem(0, new ItemStack(Items.DIAMOND, 4), false).getCount());
        assertTrue(counter.insertItem(0, new ItemStack(Items.IRON_INGOT, 2), false).isEmpty());
        // A second Start Trial click, sent before the client saw the trial start, leaves it running.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(screen.getMenu().containerId, 1);
        assertEquals(InputStatBlockEntity.STATUS_TRIAL, stat(player).getStatus());
        player.server.tickServer(5);
        // The screen shows the server's count-down, synced every tick, not the last block update.
        assertEquals(stat(player).getTrialTicksRemaining(), screen.getMenu().getTrialTicksRemaining());
        assertTrue(TestHost.render(screen).contains("预热观察: 2 / 上次: 0"));
        player.server.tickServer(195);
        // Five plus 195 ticks is 200, the end of warmup, so the stat has moved on to counting.
        assertEquals(InputStatBlockEntity.TRIAL_PHASE_COUNTING, stat(player).getTrialPhase());
        // Only iron that arrives during counting makes up the result: the 30 here become the
        // master's output count, while the 2 from warmup do not.
        counter.insertItem(0, new ItemStack(Items.IRON_INGOT, 30), false);
        player.server.tickServer();
        assertTrue(TestHost.render(screen).contains("正式统计: 30 / 上次: 0"));
        // One plus 1199 is 1200 counting ticks, the end of the 60 second trial, after which the
        // stat writes the master template and returns to building.
        player.server.tickServer(1199);

        InputStatBlockEntity stat = stat(player);
        ItemStack master = stat.getInputContainer().getItem(0);
        assertEquals(InputStatBlockEntity.STATUS_BUILDING, stat.getStatus());
        assertTrue(TrialTemplateData.isFactoryMasterTemplate(master));
        assertEquals(id(Items.IRON_INGOT), TrialTemplateData.outputItemId(master));
        assertEquals(30, TrialTemplateData.outputCount(master));
        assertEquals(60, TrialTemplateData.trialSeconds(master));
        // Stone is 2 placed plus 3 from the producer's template; the chest counts once, and the
        // dirt stored in it is no material.
        assertEquals(Map.of(id(Items.STONE), 5, id(Items.CHEST), 1), TrialTemplateData.materials(master));
        assertEquals(1, TrialTemplateData.templateDependencies(master).size());
        assertEquals(Map.of(id(Items.GOLD_INGOT), 60), TrialTemplateData.inputsPerMinute(master));
        assertEquals(energy.getOutputPerTick(), TrialTemplateData.energyPerTick(master));
        assertTrue(energy.getOutputPerTick() > 0);
        assertTrue(((ChestBlockEntity) level.getBlockEntity(new BlockPos(7, 64, 1))).isEmpty());
        assertEquals(GameType.SURVIVAL, player.gameMode.getGameModeForPlayer());
        assertEquals(TrialPhase.FROZEN_BUILDING, CompactTrialState.phase());
        // The line now shows 30 as the previous result and two kinds of material, stone and chest.
        assertTrue(TestHost.render(screen).contains("本次: 0 / 上次: 30 / 材料: 2类"));

        // Reverting swaps the master back for a plain certified item template of the same output
        // item.
        TestHost.click(screen, "Revert Template");
        ItemStack reverted = stat.getInputContainer().getItem(0);
        assertTrue(TrialTemplateData.isCertifiedItemTemplate(reverted));
        assertEquals(id(Items.IRON_INGOT), TrialTemplateData.itemTemplateItemId(reverted));
    }

    /**
     * Ends a trial two ways without writing a template: an abort through button id 2, and a warmup
     * that sees no output. In both the sample stays a certified item template, the status goes
     * back to building and the player back to survival.
     */
    @Test
    void abortAndSilentWarmupEndTheTrialWithoutTemplate() {
        ServerPlayer player = playerInRoomWithStat();
        InputStatScreen screen = readyForTrial(player);
        TestHost.click(screen, "Start Trial");
        // Iron counted before the abort shows that output during the run still does not make an
        // abort write a template.
        counter(player).insertItem(0, new ItemStack(Items.IRON_INGOT, 3), false);
        // The screen offers no abort control while the trial runs; the client sends button id 2.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(screen.getMenu().containerId, 2);
        assertEquals(InputStatBlockEntity.STATUS_BUILDING, stat(player).getStatus());
        assertTrue(stat(player).getStatusMessage().startsWith("Trial aborted. Factory template was not written."));
        assertTrue(TrialTemplateData.isCertifiedItemTemplate(stat(player).getInputContainer().getItem(0)));
        assertEquals(GameType.SURVIVAL, player.gameMode.getGameModeForPlayer());
        assertEquals(TrialPhase.FROZEN_BUILDING, CompactTrialState.phase());

        TestHost.render(screen);
        TestHost.click(screen, "Start Trial");
        // The 200 warmup ticks with nothing inserted are enough for the stat to stop the trial on
        // its own.
        player.server.tickServer(200);
        assertEquals(InputStatBlockEntity.STATUS_BUILDING, stat(player).getStatus());
        assertTrue(stat(player).getStatusMessage().startsWith("No output detected during warmup. Trial stopped."));
        assertTrue(TrialTemplateData.isCertifiedItemTemplate(stat(player).getInputContainer().getItem(0)));
        assertEquals(GameType.SURVIVAL, player.gameMode.getGameModeForPlayer());
    }

    /**
     * Start Building fails in two places: in the overworld, and in the compact world with no walls
     * around the stat. In the second case the phase stays FROZEN_LOCKED, so the failed attempt
     * does not open building.
     */
    @Test
    void startBuildingShowsTheErrorOutsideACompactWorldOrWithoutWalls() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(1, 64, 1));
        TestHost.place(player, new ItemStack(ModBlocks.INPUT_STAT.get()), STAT);
        InputStatScreen screen = open(player);
        TestHost.render(screen);
        TestHost.click(screen, "Start Building");
        String text = TestHost.render(screen);
        assertTrue(text.contains("状态: 无法执行，请检查维度和物品模板"));
        assertTrue(text.contains("Only usable inside"));
        assertEquals("Only usable inside the compact dimension.", ((InputStatBlockEntity) player.level().getBlockEntity(STAT)).getStatusMessage());

        ServerLevel compact = player.server.getLevel(MinecraftServer.COMPACT_WORLD);
        // Outside any room no player may place one, so it is set there as the world holds it.
        compact.setBlockAndUpdate(STAT, ModBlocks.INPUT_STAT.get().defaultBlockState());
        // The player is moved beside the stat in the compact world so that using STAT reaches the
        // block set there.
        player.teleportTo(compact, 1.5, 64, 1.5, 0, 0);
        screen = open(player);
        TestHost.render(screen);
        TestHost.click(screen, "Start Building");
        assertTrue(TestHost.render(screen).contains("Could not detect a"));
        assertEquals("Could not detect a complete compact room boundary.", stat(player).getStatusMessage());
        assertEquals(TrialPhase.FROZEN_LOCKED, CompactTrialState.phase());
    }

    /**
     * Trial stress outputs at both room corners keep speed 0 while building, take their configured
     * 64 the moment a trial starts, and fall back to 0 on abort.
     */
    @Test
    void refresherTurnsTheRoomsTrialOutputsOnAndOffWithTheTrial() {
        ServerPlayer player = playerInRoomWithStat();
        List<TrialStressOutputBlockEntity> outputs = new java.util.ArrayList<>();
        // One at each inclusive corner of the room.
        for (BlockPos pos : List.of(MIN, MAX)) {
            player.serverLevel().setBlockAndUpdate(pos, ModBlocks.TRIAL_STRESS_OUTPUT.get().defaultBlockState());
            TrialStressOutputBlockEntity output = (TrialStressOutputBlockEntity) player.serverLevel().getBlockEntity(pos);
            // The configured speed is stored here, but the output's speed stays 0 until a trial
            // runs.
            output.setConfiguredSpeed(64);
            outputs.add(output);
        }
        InputStatScreen screen = readyForTrial(player);
        assertEquals(List.of(0.0F, 0.0F), outputs.stream().map(TrialStressOutputBlockEntity::getSpeed).toList());
        // No tick between the click and the check: only the refresher can have told them.
        TestHost.click(screen, "Start Trial");
        assertEquals(List.of(64.0F, 64.0F), outputs.stream().map(TrialStressOutputBlockEntity::getSpeed).toList());
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(screen.getMenu().containerId, 2);
        assertEquals(List.of(0.0F, 0.0F), outputs.stream().map(TrialStressOutputBlockEntity::getSpeed).toList());
    }

    @Test
    void enteringStashesDisallowedItemsAndLeavingAfterASaveGivesThemBack() {
        TestHost.boot();
        // Both servers share this map, so the second one loads what the first saved when it
        // stopped.
        Map<String, Map<String, net.minecraft.nbt.CompoundTag>> world = new HashMap<>();
        MinecraftServer server = new MinecraftServer(world);
        server.start();
        ServerPlayer player = server.getPlayerList().placeNewPlayer("Tester", server.overworld(), 0.5, 64, 0.5, true);
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        player.getInventory().setItem(1, new ItemStack(Items.STONE, 5));
        player.getInventory().offhand.set(0, new ItemStack(Items.IRON_INGOT, 2));
        // Arriving stashes the 3 diamonds and 2 iron from hotbar and offhand, 5 in all as the
        // message says; stone is allowed and stays.
        player.teleportTo(server.getLevel(MinecraftServer.COMPACT_WORLD), 0.5, 64, 0.5, 0, 0);
        assertTrue(player.getInventory().getItem(0).isEmpty());
        assertTrue(player.getInventory().offhand.get(0).isEmpty());
        assertEquals(5, player.getInventory().getItem(1).getCount());
        assertEquals("已暂存 5 个非白名单物品，离开压缩空间后返还。", TestHost.lastMessage(player));
        // Every player tick enforces it again.
        player.getInventory().setItem(2, new ItemStack(Items.GOLD_INGOT));
        server.tickServer();
        assertTrue(player.getInventory().getItem(2).isEmpty());
        server.stopServer();

        MinecraftServer later = new MinecraftServer(world);
        later.start();
        // Logging in to the reloaded server's overworld returns 3 diamonds, 2 iron and the 1 gold
        // stashed by the tick, 6 items in all.
        ServerPlayer back = later.getPlayerList().placeNewPlayer("Tester", later.overworld(), 0.5, 64, 0.5, true);
        assertEquals(3, back.getInventory().countItem(Items.DIAMOND));
        assertEquals(2, back.getInventory().countItem(Items.IRON_INGOT));
        assertEquals(1, back.getInventory().countItem(Items.GOLD_INGOT));
        assertEquals("已返还 6 个暂存物品。", TestHost.lastMessage(back));
    }

    /**
     * Inside a room, whitelisted stone is picked up while a diamond stays on the ground, using a
     * disallowed item fails and empties the hand, using the stat with one opens no screen, and
     * tossing one spawns no item entity.
     */
    @Test
    void pickupTossAndRightClickOfDisallowedItemsAreRefused() {
        ServerPlayer player = playerInRoomWithStat();
        ServerLevel level = player.serverLevel();
        ItemEntity diamond = new ItemEntity(level, 1.5, 64, 1.5, new ItemStack(Items.DIAMOND));
        ItemEntity stone = new ItemEntity(level, 1.5, 64, 1.5, new ItemStack(Items.STONE));
        level.addFreshEntity(diamond);
        level.addFreshEntity(stone);
        player.server.tickServer();
        assertFalse(diamond.isRemoved());
        assertTrue(stone.isRemoved());
        assertEquals(0, player.getInventory().countItem(Items.DIAMOND));
        assertEquals(NOT_WHITELISTED, TestHost.lastMessage(player));

        player.getMessages().clear();
        ItemStack held = new ItemStack(Items.DIAMOND);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The messages were cleared just before, so the refusal is the first message.
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, level, held, InteractionHand.MAIN_HAND));
        assertEquals(NOT_WHITELISTED, player.getMessages().get(0).getString());
        assertTrue(player.getMainHandItem().isEmpty());

        player.getMessages().clear();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
        assertEquals(InteractionResult.FAIL, TestHost.use(player, STAT));
        assertEquals(NOT_WHITELISTED, player.getMessages().get(0).getString());
        assertNull(Minecraft.getInstance().screen);

        // A refused toss returns null and nothing lands in the world.
        assertNull(player.drop(new ItemStack(Items.GOLD_INGOT), false));
        assertTrue(level.getAllEntities().stream().noneMatch(entity -> entity instanceof ItemEntity item && item.getItem().is(Items.GOLD_INGOT)));
    }

    /**
     * The stat restores building when a player logs in to or arrives in a room that holds one.
     * Arrival also empties containers and removes loose items in the room, as the chest with 5
     * dirt and the dropped dirt show.
     */
    @Test
    void loggingInOrArrivingInsideARoomRestoresBuildingAndClearsIt() {
        TestHost.boot();
        MinecraftServer server = new MinecraftServer();
        server.start();
        ServerLevel compact = server.getLevel(MinecraftServer.COMPACT_WORLD);
        TestHost.buildRoom(compact, MIN, MAX);
        compact.setBlockAndUpdate(STAT, ModBlocks.INPUT_STAT.get().defaultBlockState());
        ServerPlayer player = server.getPlayerList().placeNewPlayer("Tester", compact, 1.5, 64, 1.5, true);
        InputStatBlockEntity stat = (InputStatBlockEntity) compact.getBlockEntity(STAT);
        assertEquals(InputStatBlockEntity.STATUS_BUILDING, stat.getStatus());
        assertEquals("Detected an existing trial room. Building mode restored automatically.", stat.getStatusMessage());
        assertTrue(CompactTrialState.canPlayersBuild(compact, MAX));

        player.teleportTo(server.overworld(), 0.5, 64, 0.5, 0, 0);
        // Resetting the trial state while the player is away means the arrival below has to
        // restore building again rather than find it already set.
        CompactTrialState.reset(server);
        compact.setBlockAndUpdate(new BlockPos(7, 64, 1), Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) compact.getBlockEntity(new BlockPos(7, 64, 1))).setItem(3, new ItemStack(Items.DIRT, 5));
        ItemEntity loose = new ItemEntity(compact, 6.5, 65, 6.5, new ItemStack(Items.DIRT));
        compact.addFreshEntity(loose);
        player.teleportTo(compact, 1.5, 64, 1.5, 0, 0);
        assertTrue(((ChestBlockEntity) compact.getBlockEntity(new BlockPos(7, 64, 1))).isEmpty());
        assertTrue(loose.isRemoved());
        assertEquals(TrialPhase.FROZEN_BUILDING, CompactTrialState.phase());
        assertTrue(CompactTrialState.canPlayersBuild(compact, MAX));
    }
}
