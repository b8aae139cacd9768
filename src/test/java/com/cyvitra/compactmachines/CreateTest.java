/*
 * Runs the Create-based machines: the trial stress output as a rotation source and the stress
 * template producer, which uses that rotation to turn a deployable template into items. Helpers
 * place blocks with the player facing a chosen way and insert a template by shift-clicking it in
 * the producer's screen. overworldMachines builds the common pair of source and producer. In the
 * overworld the source runs freely. In the compact world it turns only while a trial runs in its
 * own room, and a full trial records the room's stress into the master template.
 */
package com.cyvitra.compactmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.cyvitra.compactmachines.compat.create.StressTemplateProducerBlockEntity;
import com.cyvitra.compactmachines.compat.create.TrialStressOutputBlockEntity;
import com.cyvitra.compactmachines.registry.ModItems;
import com.cyvitra.compactmachines.world.RoomBounds;
import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;
import com.cyvitra.compactmachines.world.screen.InputStatScreen;
import com.cyvitra.compactmachines.world.screen.TemplateProducerScreen;
import com.cyvitra.compactmachines.world.screen.TrialStressOutputScreen;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;
import com.cyvitra.compactmachines.world.trial.TrialStateBlockEntityRefresher;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/** Create's jobs: the trial stress output, the stress template producer, and a trial with both. */
class CreateTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);
    /**
     * The producer sits one block east of the source, so the shaft faces line up.
     */
    private static final BlockPos PRODUCER = ORIGIN.offset(1, 0, 0);

    /** A deployable iron-ingot template, 120 per 60 s, drawing the given stress, made as the mod makes them. */
    private static ItemStack deployable(double stress) {
        // Iron ingot, 60 seconds, 120 outputs, no extra data, and the given stress. Copying the
        // master gives the deployable form that a producer accepts.
        ItemStack master = TrialTemplateData.createCertifiedTemplate(new ItemStack(Items.IRON_INGOT), 60, 120, Map.of(), List.of(), Map.of(), 0, stress);
        return TrialTemplateData.copyCertifiedTemplate(master, null);
    }

    private static void shiftClick(AbstractContainerScreen<?> screen, int slot) {
        Minecraft minecraft = Minecraft.getInstance();
        // A QUICK_MOVE click is a shift-click, sent through the client game mode against the open
        // menu's container id.
        minecraft.gameMode.handleInventoryMouseClick(screen.getMenu().containerId, slot, 0, ClickType.QUICK_MOVE, minecraft.player);
    }

    /** Places the block item at pos with the player looking the given way. */
    private static void place(ServerPlayer player, ItemStack stack, BlockPos pos, Direction looking) {
        // The facing of the placed block depends on the direction set here, so it must come before
        // the placement.
        player.setDirection(looking);
        TestHost.place(player, stack, pos);
    }

    /** Puts the template in the producer the way a player does: open it and shift-click the template from the hotbar. */
    private static void insertTemplate(ServerPlayer player, BlockPos producer, ItemStack template) {
        player.setItemInHand(InteractionHand.MAIN_HAND, template);
        TestHost.use(player, producer);
        // Shift-clicking menu slot 28 moves the held template into the producer. The Input Stat
        // test uses the same slot index.
        shiftClick(TestHost.screen(TemplateProducerScreen.class), 28);
    }

    /** A trial stress output with a stress template producer east of it, in the overworld. */
    private static ServerPlayer overworldMachines(double stress) {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, ORIGIN.offset(0, 0, 3));
        place(player, new ItemStack(ModItems.TRIAL_STRESS_OUTPUT.get()), ORIGIN, Direction.EAST);
        // Looking west, the producer faces (outputs) east and takes its shaft from the west.
        place(player, new ItemStack(ModItems.STRESS_TEMPLATE_PRODUCER.get()), PRODUCER, Direction.WEST);
        insertTemplate(player, PRODUCER, deployable(stress));
        // Two ticks let the kinetic network form before anything is measured.
        player.server.tickServer(2);
        return player;
    }

    @Test
    void trialStressOutputButtonsSetSpeedAndDirectionAndTheScreenShowsTheNetwork() {
        ServerPlayer player = overworldMachines(256);
        ServerLevel level = player.serverLevel();
        TestHost.use(player, ORIGIN);
        TrialStressOutputScreen screen = TestHost.screen(TrialStressOutputScreen.class);
        String text = TestHost.render(screen);
        // The default speed is 64 RPM. Capacity is 16384 su per RPM, so 64 × 16384 = 1048576 su
        // against the 256 su drawn.
        assertTrue(text.contains("Speed: 64 RPM"), text);
        assertTrue(text.contains("Direction: Forward"), text);
        assertTrue(text.contains("Active: supplying rotation"), text);
        assertTrue(text.contains("Network stress: 256 / 1048576 su"), text);
        TestHost.assertNoTextOverlaps(screen);

        TestHost.click(screen, "128");
        TestHost.click(screen, "Reverse");
        text = TestHost.render(screen);
        assertTrue(text.contains("Speed: 128 RPM"), text);
        assertTrue(text.contains("Direction: Reverse"), text);
        // At 128 RPM the capacity doubles to 128 × 16384 = 2097152 su. The stress drawn stays 256.
        assertTrue(text.contains("Network stress: 256 / 2097152 su"), text);
        StressTemplateProducerBlockEntity producer = (StressTemplateProducerBlockEntity) level.getBlockEntity(PRODUCER);
        // The producer's signed speed follows the source, so Reverse gives -128 and Forward gives
        // +128.
        assertEquals(-128.0F, producer.getSpeed());

        TestHost.click(screen, "Forward");
        assertEquals(128.0F, producer.getSpeed());
    }

    @Test
    void stressTemplateProducerProducesWhileTurningAndShowsLowStressOtherwise() {
        ServerPlayer player = overworldMachines(256);
        ServerLevel level = player.serverLevel();
        // The chest goes on the side the producer outputs to, read from its facing.
        Direction output = level.getBlockState(PRODUCER).getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
        place(player, new ItemStack(Items.CHEST), PRODUCER.relative(output), Direction.EAST);
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(PRODUCER.relative(output));

        player.server.tickServer(40);
        // 120 ingots per 60 seconds is 2 per second, so 40 ticks make about 4. At least 3 leaves
        // room for startup.
        assertTrue(chest.getItem(0).is(Items.IRON_INGOT) && chest.getItem(0).getCount() >= 3, chest.getItem(0).toString());
        TestHost.use(player, PRODUCER);
        TemplateProducerScreen screen = TestHost.screen(TemplateProducerScreen.class);
        String text = TestHost.render(screen);
        // The line fits the 160 px cut whole, the network's stress and capacity included.
        assertTrue(text.contains("SU: 256.00 (256/1048576)"), text);
        assertTrue(text.contains("Running"), text);

        // The source goes: the producer stops and says so.
        player.closeContainer();
        // The container is closed before the source is broken. The two ticks let the network drop
        // before the count is taken.
        player.gameMode.destroyBlock(ORIGIN);
        player.server.tickServer(2);
        int made = chest.getItem(0).getCount();
        player.server.tickServer(40);
        // With no source, 40 more ticks add nothing to the chest.
        assertEquals(made, chest.getItem(0).getCount());
        TestHost.use(player, PRODUCER);
        screen = TestHost.screen(TemplateProducerScreen.class);
        text = TestHost.render(screen);
        // Without a network, the menu shows both stress and capacity as 0.
        assertEquals(List.of(0, 0), List.of(screen.getMenu().getDisplayedStress(), screen.getMenu().getDisplayedCapacity()));
        assertTrue(text.contains("Not enough stress"), text);
    }

    @Test
    void anOverstressedNetworkStopsTheProducerUntilAFasterSourceCarriesIt() {
        // Drawing 2,000,000 su against 1,048,576 su at 64 RPM overstresses the network, so nothing
        // is made.
        ServerPlayer player = overworldMachines(2_000_000);
        ServerLevel level = player.serverLevel();
        place(player, new ItemStack(Items.CHEST), PRODUCER.relative(Direction.EAST), Direction.EAST);
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(PRODUCER.relative(Direction.EAST));
        player.server.tickServer(40);
        assertTrue(chest.getItem(0).isEmpty());
        TestHost.use(player, ORIGIN);
        TrialStressOutputScreen screen = TestHost.screen(TrialStressOutputScreen.class);
        assertTrue(TestHost.render(screen).contains("Network stress: 2000000 / 1048576 su"));

        // At 256 RPM the capacity is 256 × 16384 = 4,194,304 su, which carries the 2,000,000 su
        // load.
        TestHost.click(screen, "256");
        player.server.tickServer(40);
        assertTrue(chest.getItem(0).getCount() >= 3, chest.getItem(0).toString());
    }

    @Test
    void inACompactWorldTheSourceTurnsAndTheProducerDrawsOnlyWhileTheTrialRunsInItsRoom() {
        RoomBounds room = new RoomBounds(new BlockPos(0, 64, 0), new BlockPos(4, 66, 4));
        ServerPlayer player = TestHost.startWithPlayer(MinecraftServer.COMPACT_WORLD, new BlockPos(2, 64, 3));
        ServerLevel level = player.serverLevel();
        TestHost.buildRoom(level, room.min(), room.max());
        // The room is put into the building state before the machines are placed, so the source
        // starts idle.
        CompactTrialState.enterBuilding(player.server, level, room);
        place(player, new ItemStack(ModItems.TRIAL_STRESS_OUTPUT.get()), ORIGIN, Direction.EAST);
        place(player, new ItemStack(ModItems.STRESS_TEMPLATE_PRODUCER.get()), PRODUCER, Direction.WEST);
        insertTemplate(player, PRODUCER, deployable(256));
        player.closeContainer();
        player.server.tickServer(5);
        TrialStressOutputBlockEntity source = (TrialStressOutputBlockEntity) level.getBlockEntity(ORIGIN);
        StressTemplateProducerBlockEntity producer = (StressTemplateProducerBlockEntity) level.getBlockEntity(PRODUCER);
        // While the room is building, both speeds and the shown stress are 0.
        assertEquals(List.of(0.0F, 0.0F, 0), List.of(source.getSpeed(), producer.getSpeed(), source.getDisplayedStress()));

        // A trial in another room changes nothing here; one in this room turns it at once on the refresh.
        CompactTrialState.startTrial(player.server, level, new RoomBounds(new BlockPos(10, 64, 0), new BlockPos(14, 66, 4)));
        // A trial in a different room leaves this room's source still.
        TrialStateBlockEntityRefresher.refreshRoom(level, room, "test");
        assertEquals(0.0F, source.getSpeed());
        CompactTrialState.startTrial(player.server, level, room);
        TrialStateBlockEntityRefresher.refreshRoom(level, room, "test");
        // Once this room's trial runs, the refresh starts the source at the default 64 RPM, and
        // its stress reading shows the producer's 256 su.
        assertEquals(List.of(64.0F, 64.0F, 256), List.of(source.getSpeed(), producer.getSpeed(), source.getDisplayedStress()));
        // Back in building, the next refresh stops both machines and clears the stress reading.
        CompactTrialState.enterBuilding(player.server, level, room);
        TrialStateBlockEntityRefresher.refreshRoom(level, room, "test");
        assertEquals(List.of(0.0F, 0.0F, 0), List.of(source.getSpeed(), producer.getSpeed(), source.getDisplayedStress()));
    }

    @Test
    void aTrialDrivenByTheStressOutputRecordsTheRoomsStressAndTheCleanersEmptyTheBelt() {
        // The Input Stat, producer and source stand in a row along x. The belt is placed elsewhere
        // in the room so the cleanups have something to clear.
        BlockPos stat = new BlockPos(1, 64, 1);
        BlockPos producerPos = new BlockPos(2, 64, 1);
        BlockPos sourcePos = new BlockPos(3, 64, 1);
        BlockPos beltPos = new BlockPos(5, 64, 3);
        ServerPlayer player = TestHost.startWithPlayer(MinecraftServer.COMPACT_WORLD, new BlockPos(3, 64, 5));
        ServerLevel level = player.serverLevel();
        TestHost.buildRoom(level, new BlockPos(0, 64, 0), new BlockPos(6, 68, 6));

        place(player, new ItemStack(ModItems.INPUT_STAT.get()), stat, Direction.EAST);
        TestHost.use(player, stat);
        TestHost.click(TestHost.screen(InputStatScreen.class), "Start Building");
        player.closeContainer();
        // Looking east, the producer outputs west into the Input Stat and takes its shaft from the source.
        place(player, new ItemStack(ModItems.STRESS_TEMPLATE_PRODUCER.get()), producerPos, Direction.EAST);
        place(player, new ItemStack(ModItems.TRIAL_STRESS_OUTPUT.get()), sourcePos, Direction.WEST);
        insertTemplate(player, producerPos, deployable(256));
        player.closeContainer();
        TestHost.use(player, sourcePos);
        TrialStressOutputScreen sourceScreen = TestHost.screen(TrialStressOutputScreen.class);
        // Speed and direction can be set before the trial. The screen then reports that the source
        // is waiting for the trial.
        TestHost.click(sourceScreen, "128");
        TestHost.click(sourceScreen, "Reverse");
        assertTrue(TestHost.render(sourceScreen).contains("Waiting for the trial to start"));
        player.closeContainer();

        level.setBlockAndUpdate(beltPos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create", "belt")).defaultBlockState());
        BeltBlockEntity belt = (BeltBlockEntity) level.getBlockEntity(beltPos);
        // One stack goes on the belt and one is held, giving two entries for the later counts.
        belt.getInventory().addItem(new ItemStack(Items.IRON_INGOT, 5));
        belt.getInventory().addHeldItem(new ItemStack(Items.IRON_INGOT, 2));

        // A certified item template for the iron ingot goes into the Input Stat before the trial
        // starts. Starting the trial makes the player a spectator.
        player.setItemInHand(InteractionHand.MAIN_HAND, TrialTemplateData.createCertifiedItemTemplate(BuiltInRegistries.ITEM.getKey(Items.IRON_INGOT)));
        TestHost.use(player, stat);
        InputStatScreen statScreen = TestHost.screen(InputStatScreen.class);
        shiftClick(statScreen, 28);
        TestHost.click(statScreen, "Start Trial");
        player.closeContainer();
        assertEquals(GameType.SPECTATOR, player.gameMode.getGameModeForPlayer());

        TrialStressOutputBlockEntity source = (TrialStressOutputBlockEntity) level.getBlockEntity(sourcePos);
        // With the default settings, 210 ticks is past the 200-tick warmup, so the trial is
        // counting and the source runs at the chosen -128.
        player.server.tickServer(210);
        assertEquals(-128.0F, source.getSpeed());
        InputStatBlockEntity statEntity = (InputStatBlockEntity) level.getBlockEntity(stat);
        assertEquals(InputStatBlockEntity.TRIAL_PHASE_COUNTING, statEntity.getTrialPhase(), statEntity.getStatusMessage());
        // The counting-start cleanup leaves belts alone.
        assertEquals(2, belt.getInventory().getItems().size() + belt.getInventory().getHeldItems().size());

        // 1200 more ticks bring the total to 1410, past the 1400-tick end. The sample slot should
        // then hold a factory master template.
        player.server.tickServer(1200);
        ItemStack master = statEntity.getInputContainer().getItem(InputStatBlockEntity.SAMPLE_SLOT);
        assertTrue(TrialTemplateData.isFactoryMasterTemplate(master), statEntity.getStatusMessage());
        // The master records the 256 su the room drew during the trial.
        assertEquals(256.0, TrialTemplateData.stressRequirement(master));
        assertTrue(TrialTemplateData.outputCount(master) > 0, statEntity.getStatusMessage());
        // The end-of-trial cleanup empties both the belt's items and its held item. The source
        // stops and the player is back in survival.
        assertTrue(belt.getInventory().getItems().isEmpty() && belt.getInventory().getHeldItems().isEmpty());
        assertEquals(0.0F, source.getSpeed());
        assertEquals(GameType.SURVIVAL, player.gameMode.getGameModeForPlayer());
    }
}
