/*
 * Tests the rules the trial relies on. These are the room bounds scanned from wall blocks, the
 * warmup and counting timers with the template made at the end, where blocks may be placed or
 * broken in each phase, and how often slowed block entities are skipped. `withSettings` runs a
 * body with a temporary settings file and restores the defaults afterwards. The last test reads
 * the mod's mixin declaration and checks that the declared mixin's shadowed field and target
 * method match the chunk's bound ticking block entity.
 */
package com.cyvitra.compactmachines;

import static com.cyvitra.compactmachines.TrialTest.MAX;
import static com.cyvitra.compactmachines.TrialTest.MIN;
import static com.cyvitra.compactmachines.TrialTest.STAT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.config.ModConfigPaths;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.world.CompactRoomScanner;
import com.cyvitra.compactmachines.world.RoomBounds;
import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;
import com.cyvitra.compactmachines.world.trial.TrialBlockEntityTickerGate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

/** The rules the trial rests on: room bounds, phase timers, placement, and the slow-tick gate. */
class TrialRulesTest {
    /**
     * This is the message the player gets when a placement is refused before building has started.
     */
    static final String FROZEN = "压缩空间已冻结，请先在试炼方块中开始建造。";

    /** Runs the body with these settings in settings.json, then puts the defaults back. */
    static void withSettings(String json, Runnable body) throws Exception {
        // The file is written and the config reloaded before the body runs. The finally block
        // deletes the file and reloads again, so later tests get the defaults even when the body
        // fails.
        Path settings = ModConfigPaths.settingsFile();
        Files.writeString(settings, json);
        GggCompactMachinesConfig.load();
        try {
            body.run();
        } finally {
            Files.delete(settings);
            GggCompactMachinesConfig.load();
        }
    }

    @Test
    void roomBoundsComeFromTheNearestWallOnEachAxisWithin128Blocks() {
        TestHost.boot();
        MinecraftServer server = new MinecraftServer();
        server.start();
        ServerLevel level = server.getLevel(MinecraftServer.COMPACT_WORLD);
        BlockPos origin = new BlockPos(0, 100, 0);
        // Only the six walls the scan meets are needed; the solid variant bounds a room too.
        for (BlockPos wall : List.of(origin.offset(-2, 0, 0), origin.offset(3, 0, 0), origin.offset(0, -1, 0), origin.offset(0, 4, 0), origin.offset(0, 0, -5), origin.offset(0, 0, 6))) {
            level.setBlockAndUpdate(wall, Blocks.COMPACT_WALL.defaultBlockState());
        }
        level.setBlockAndUpdate(origin.offset(3, 0, 0), Blocks.COMPACT_SOLID_WALL.defaultBlockState());
        RoomBounds room = CompactRoomScanner.findRoomBounds(level, origin).orElseThrow();
        // The interior stops one block short of each wall: x -1..2, y 100..103 and z -4..5.
        assertEquals(new RoomBounds(new BlockPos(-1, 100, -4), new BlockPos(2, 103, 5)), room);
        assertTrue(room.contains(room.min()) && room.contains(room.max()));
        // One step past min or max on any axis is outside, while min and max themselves count as
        // inside.
        for (BlockPos outside : List.of(room.max().offset(1, 0, 0), room.max().above(), room.max().offset(0, 0, 1),
                room.min().offset(-1, 0, 0), room.min().below(), room.min().offset(0, 0, -1))) {
            assertFalse(room.contains(outside));
        }

        // A wall 128 blocks away still bounds the room, at x 127. At 129 the scan finds no wall,
        // so there are no bounds.
        level.removeBlock(origin.offset(3, 0, 0), false);
        level.setBlockAndUpdate(origin.offset(128, 0, 0), Blocks.COMPACT_WALL.defaultBlockState());
        assertEquals(127, CompactRoomScanner.findRoomBounds(level, origin).orElseThrow().max().getX());
        level.removeBlock(origin.offset(128, 0, 0), false);
        level.setBlockAndUpdate(origin.offset(129, 0, 0), Blocks.COMPACT_WALL.defaultBlockState());
        assertEquals(Optional.empty(), CompactRoomScanner.findRoomBounds(level, origin));

        ServerLevel overworld = server.overworld();
        for (BlockPos wall : List.of(origin.offset(-2, 0, 0), origin.offset(3, 0, 0), origin.offset(0, -1, 0), origin.offset(0, 4, 0), origin.offset(0, 0, -5), origin.offset(0, 0, 6))) {
            overworld.setBlockAndUpdate(wall, Blocks.COMPACT_WALL.defaultBlockState());
        }
        // The same walls in the overworld give no bounds.
        assertEquals(Optional.empty(), CompactRoomScanner.findRoomBounds(overworld, origin));
    }

    @Test
    void phasesRunOnTheirTimersAndOnlyCountingOutputIsCounted() throws Exception {
        ServerPlayer player = TrialTest.playerInRoomWithStat();
        ServerLevel level = player.serverLevel();
        // Warmup below the 20-tick floor is raised to it.
        withSettings("{\"trial_warmup_ticks\": 5, \"trial_counting_ticks\": 40}", () -> {
            TrialTest.readyForTrial(player);
            InputStatBlockEntity stat = TrialTest.stat(player);
            // Button 1 starts the trial in the waiting phase, with the warmup already raised to 20
            // ticks.
            stat.handleMenuButton(player, 1);
            assertEquals(20, stat.getTrialTicksRemaining());
            assertEquals(InputStatBlockEntity.TRIAL_PHASE_WAITING_INPUT, stat.getTrialPhase());
            player.server.tickServer(10);
            // The first output arrives after 10 ticks and switches the phase to warmup.
            TrialTest.counter(player).insertItem(0, new ItemStack(Items.IRON_INGOT, 4), false);
            // The first output does not restart the warmup timer.
            assertEquals(InputStatBlockEntity.TRIAL_PHASE_WARMUP, stat.getTrialPhase());
            assertEquals(10, stat.getTrialTicksRemaining());
            // Nine more ticks still leave warmup. The tenth ends it and starts counting with the
            // full 40 ticks.
            player.server.tickServer(9);
            assertEquals(InputStatBlockEntity.TRIAL_PHASE_WARMUP, stat.getTrialPhase());
            player.server.tickServer();
            assertEquals(InputStatBlockEntity.TRIAL_PHASE_COUNTING, stat.getTrialPhase());
            assertEquals(40, stat.getTrialTicksRemaining());
            // The 4 items made during warmup are kept apart from the counted total, which starts
            // at 0.
            assertEquals(0, stat.getAcceptedCount());
            assertEquals(4, stat.getWarmupAcceptedCount());

            TrialTest.counter(player).insertItem(0, new ItemStack(Items.IRON_INGOT, 7), false);
            // A block the factory makes during the trial is not part of the room.
            level.setBlockAndUpdate(new BlockPos(5, 65, 5), Blocks.STONE.defaultBlockState());
            // 39 ticks into counting the trial is still running. The 40th tick ends it and returns
            // to building.
            player.server.tickServer(39);
            assertEquals(InputStatBlockEntity.STATUS_TRIAL, stat.getStatus());
            player.server.tickServer();
            assertEquals(InputStatBlockEntity.STATUS_BUILDING, stat.getStatus());
            ItemStack master = stat.getInputContainer().getItem(0);
            // Only the 7 counted items are recorded, and 40 ticks makes 2 seconds. The stone
            // placed during the trial adds no material and has been cleared.
            assertEquals(7, TrialTemplateData.outputCount(master));
            assertEquals(2, TrialTemplateData.trialSeconds(master));
            assertEquals(Map.of(), TrialTemplateData.materials(master));
            assertTrue(level.getBlockState(new BlockPos(5, 65, 5)).isAir());
            // After the trial the counter hands back the whole stack it is offered.
            assertEquals(1, TrialTest.counter(player).insertItem(0, new ItemStack(Items.IRON_INGOT, 1), false).getCount());
        });
    }

    @Test
    void blocksArePlacedAndBrokenOnlyWhileBuildingInTheActiveRoomExceptOneInputStatPerRoom() {
        ServerPlayer player = TestHost.startWithPlayer(MinecraftServer.COMPACT_WORLD, new BlockPos(1, 64, 1));
        ServerLevel level = player.serverLevel();
        // There are two rooms: the active one at MIN..MAX and a second one at (20,64,0) whose
        // interior is 5 blocks on each side.
        TestHost.buildRoom(level, MIN, MAX);
        BlockPos otherMin = new BlockPos(20, 64, 0);
        TestHost.buildRoom(level, otherMin, otherMin.offset(4, 4, 4));

        // Before building has started, stone is refused, the hand keeps its item and the frozen
        // message is shown.
        assertEquals(InteractionResult.FAIL, TestHost.place(player, new ItemStack(Items.STONE), new BlockPos(2, 64, 2)));
        assertTrue(level.getBlockState(new BlockPos(2, 64, 2)).isAir());
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(FROZEN, TestHost.lastMessage(player));
        // One Input Stat is allowed per room: a second in the same room fails, while the other
        // room still takes one.
        assertEquals(InteractionResult.SUCCESS, TestHost.place(player, new ItemStack(ModBlocks.INPUT_STAT.get()), STAT));
        assertEquals(InteractionResult.FAIL, TestHost.place(player, new ItemStack(ModBlocks.INPUT_STAT.get()), STAT.offset(1, 0, 0)));
        assertEquals(InteractionResult.SUCCESS, TestHost.place(player, new ItemStack(ModBlocks.INPUT_STAT.get()), otherMin.offset(1, 0, 1)));
        // The wall below MIN cannot be broken.
        assertFalse(player.gameMode.destroyBlock(MIN.below()));

        // Button 0 on the Input Stat starts building in the active room.
        TrialTest.stat(player).handleMenuButton(player, 0);
        assertEquals(InteractionResult.SUCCESS, TestHost.place(player, new ItemStack(Items.STONE), MAX));
        assertEquals(InteractionResult.FAIL, TestHost.place(player, new ItemStack(Items.STONE), otherMin));
        // Two blocks above MAX lies past the room's top wall.
        assertEquals(InteractionResult.FAIL, TestHost.place(player, new ItemStack(Items.STONE), MAX.offset(0, 2, 0)));
        assertTrue(player.gameMode.destroyBlock(MAX));
        assertFalse(player.gameMode.destroyBlock(MAX.above()));
        // An Input Stat may be broken anywhere in any phase.
        assertTrue(player.gameMode.destroyBlock(otherMin.offset(1, 0, 1)));

        // Starting a trial refuses placement again, even at MAX, which is inside the room.
        CompactTrialState.startTrial(player.server, level, new RoomBounds(MIN, MAX));
        assertEquals(InteractionResult.FAIL, TestHost.place(player, new ItemStack(Items.STONE), MAX));
    }

    @Test
    void slowTickBlocksSkipTicksByTheFactorOnlyInCompactWorldsOutsideTheRunningTrial() throws Exception {
        TestHost.boot();
        MinecraftServer server = new MinecraftServer();
        server.start();
        ServerLevel compact = server.getLevel(MinecraftServer.COMPACT_WORLD);
        BlockPos inRoom = new BlockPos(2, 64, 2);
        BlockPos elsewhere = new BlockPos(50, 64, 50);
        for (ServerLevel level : List.of(compact, server.overworld())) {
            level.setBlockAndUpdate(inRoom, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(elsewhere, Blocks.CHEST.defaultBlockState());
        }
        // The trial stress output is placed in the compact world, outside the room.
        compact.setBlockAndUpdate(elsewhere.above(), ModBlocks.TRIAL_STRESS_OUTPUT.get().defaultBlockState());
        BlockEntity chest = compact.getBlockEntity(inRoom);
        BlockEntity farChest = compact.getBlockEntity(elsewhere);

        // Game time 1, 2, 3 skip; 4 ticks (the default factor is 4).
        StringBuilder pattern = new StringBuilder();
        for (int tick = 1; tick <= 8; tick++) {
            server.tickServer();
            pattern.append(TrialBlockEntityTickerGate.shouldSkipTick(chest) ? 's' : 't');
        }
        assertEquals("ssstssst", pattern.toString());
        server.tickServer();
        // Chests in the overworld are never skipped.
        assertFalse(TrialBlockEntityTickerGate.shouldSkipTick(server.overworld().getBlockEntity(inRoom)));
        // The trial stress output is not skipped either, even in the compact world.
        assertFalse(TrialBlockEntityTickerGate.shouldSkipTick(compact.getBlockEntity(elsewhere.above())));

        // While a trial runs, blocks inside its room tick every time and blocks outside it are
        // skipped. Building brings skipping back inside the room.
        CompactTrialState.startTrial(server, compact, new RoomBounds(MIN, MAX));
        assertFalse(TrialBlockEntityTickerGate.shouldSkipTick(chest));
        assertTrue(TrialBlockEntityTickerGate.shouldSkipTick(farChest));
        CompactTrialState.enterBuilding(server, compact, new RoomBounds(MIN, MAX));
        assertTrue(TrialBlockEntityTickerGate.shouldSkipTick(chest));

        // With a factor of 1, no tick is skipped.
        withSettings("{\"slow_tick_factor\": 1}", () -> assertFalse(TrialBlockEntityTickerGate.shouldSkipTick(chest)));
    }

    @Test
    void theGateIsJoinedToTheHostsBlockEntityTickerThroughTheDeclaredMixin() throws Exception {
        TestHost.boot();
        // The mod's metadata must name the mixin config.
        String mods = new String(TrialRulesTest.class.getResourceAsStream("/META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(mods.contains("config = \"ggg_moduleworks.mixins.json\""));
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
            TrialRulesTest.class.getResourceAsStream("/ggg_moduleworks.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // The mixin class is loaded by joining the config's package with its first listed mixin.
        Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + config.getAsJsonArray("mixins").get(0).getAsString());
        // The shadowed field must be the target's own: same name and (erased) type.
        Field shadow = mixin.getDeclaredField("blockEntity");
        assertEquals(LevelChunk.BoundTickingBlockEntity.class.getDeclaredField("blockEntity").getType(), shadow.getType());
        // The target's tick method must take no parameters.
        assertEquals(0, LevelChunk.BoundTickingBlockEntity.class.getMethod("tick").getParameterCount());
    }
}
