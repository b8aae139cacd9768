/*
 * Drives the mod's machines through a booted server and client: each test places blocks, fills
 * their slots with certified templates, presses screen buttons or ticks the server, then checks
 * chests, energy capabilities and rendered screen text. Static helpers build copied factory
 * templates, place blocks and open their screens, send client clicks to the open menu, and read
 * back chest counts, dropped stacks and the item a block entity renders. Each test starts its own
 * world through TestHost.startWithPlayer before calling any helper that needs the player, level or
 * client.
 */
package com.cyvitra.compactmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModItems;
import com.cyvitra.compactmachines.world.RoomBounds;
import com.cyvitra.compactmachines.world.block.TemplateProducerBlock;
import com.cyvitra.compactmachines.world.block.entity.EnergyInputSourceBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.ItemInputSourceBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.ItemTemplateManagerBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.TemplateCopierBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.TemplateDeconstructorBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerAccess;
import com.cyvitra.compactmachines.world.screen.ConfigDebugScreen;
import com.cyvitra.compactmachines.world.screen.ConfigEditorScreen;
import com.cyvitra.compactmachines.world.screen.EnergyInputSourceScreen;
import com.cyvitra.compactmachines.world.screen.InputStatScreen;
import com.cyvitra.compactmachines.world.screen.ItemInputSourceScreen;
import com.cyvitra.compactmachines.world.screen.ItemTemplateManagerScreen;
import com.cyvitra.compactmachines.world.screen.TemplateCopierScreen;
import com.cyvitra.compactmachines.world.screen.TemplateDeconstructorScreen;
import com.cyvitra.compactmachines.world.screen.TemplateProducerScreen;
import com.cyvitra.compactmachines.world.screen.TrialStressOutputScreen;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

class MachinesTest {
    /** A deployable factory template made the way the mod makes one: a certified master, copied. */
    static ItemStack deployable(int trialSeconds, int outputCount, Map<ResourceLocation, Integer> inputsPerMinute, int energyPerTick) {
        // Every caller's factory template makes iron ingots; trialSeconds and outputCount fix the
        // output rate, so 120 in 60 gives 2 a second, and the per-minute inputs and FE per tick
        // are spread over those items.
        ItemStack master = TrialTemplateData.createCertifiedTemplate(new ItemStack(Items.IRON_INGOT), trialSeconds, outputCount, Map.of(), inputsPerMinute, energyPerTick);
        return TrialTemplateData.copyCertifiedTemplate(master, null);
    }

    /**
     * Places from a fresh stack, then empties the main hand so the next use or click is made
     * bare-handed and nothing from this placement carries over.
     */
    static void placeBlock(ServerPlayer player, Block block, BlockPos pos) {
        TestHost.place(player, new ItemStack(block), pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * Uses the block, then renders the screen of the given class, returning its text so callers
     * can search it for titles and values.
     */
    static <S extends Screen> String open(ServerPlayer player, BlockPos pos, Class<S> screen) {
        TestHost.use(player, pos);
        return TestHost.render(TestHost.screen(screen));
    }

    /**
     * Collects the stack of every item entity in the level, so broken machines can be checked by
     * how many stacks fell.
     */
    static List<ItemStack> drops(ServerLevel level) {
        return level.getAllEntities().stream().filter(ItemEntity.class::isInstance).map(e -> ((ItemEntity) e).getItem()).toList();
    }

    @Test
    void everyMachineOpensItsScreenAndBreakingDropsWhatItHolds() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        ServerLevel level = player.serverLevel();
        // Pairs each block with the screen class it must open and a title that must appear in that
        // screen's rendered text.
        record Machine(Block block, Class<? extends Screen> screen, String title) { }
        List<Machine> machines = List.of(
            new Machine(ModBlocks.INPUT_STAT.get(), InputStatScreen.class, "Input Stat Block"),
            new Machine(ModBlocks.TEMPLATE_COPIER.get(), TemplateCopierScreen.class, "Template Copier"),
            new Machine(ModBlocks.TEMPLATE_DECONSTRUCTOR.get(), TemplateDeconstructorScreen.class, "Template Deconstructor"),
            new Machine(ModBlocks.TEMPLATE_PRODUCER.get(), TemplateProducerScreen.class, "Template Producer"),
            new Machine(ModBlocks.ITEM_TEMPLATE_MANAGER.get(), ItemTemplateManagerScreen.class, "Item Template Manager"),
            new Machine(ModBlocks.ITEM_INPUT_SOURCE.get(), ItemInputSourceScreen.class, "Item Input Source"),
            new Machine(ModBlocks.ENERGY_INPUT_SOURCE.get(), EnergyInputSourceScreen.class, "Energy Input Source"),
            new Machine(ModBlocks.CONFIG_EDITOR.get(), ConfigEditorScreen.class, "Config Editor"),
            new Machine(ModBlocks.TRIAL_STRESS_OUTPUT.get(), TrialStressOutputScreen.class, "Trial Stress Output"),
            new Machine(ModBlocks.STRESS_TEMPLATE_PRODUCER.get(), TemplateProducerScreen.class, "Stress Template Producer"));
        for (int i = 0; i < machines.size(); i++) {
            Machine machine = machines.get(i);
            // Machines sit three apart along x at z = 5, so machine i is at x = 3i; the held map
            // below reaches them by the same index, e.g. index 9 at x = 27.
            BlockPos pos = new BlockPos(i * 3, 64, 5);
            placeBlock(player, machine.block(), pos);
            assertTrue(open(player, pos, machine.screen()).contains(machine.title()), machine.title());
        }
        // The config debugger is an item, so its screen is opened by using it in hand rather than
        // by using a block.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIG_DEBUGGER.get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(TestHost.render(TestHost.screen(ConfigDebugScreen.class)).contains("Config Debugger"));

        // What each block entity holds drops when the block is broken.
        ItemStack itemTemplate = TrialTemplateData.createCertifiedItemTemplate(new ItemStack(Items.DIAMOND));
        ItemStack factoryTemplate = deployable(60, 60, Map.of(), 0);
        // Only seven of the ten machines get a stack: indices 6, 7 and 8 (energy source, config
        // editor, trial stress output) stay empty and are not broken.
        Map<Integer, Container> held = Map.of(
            0, ((InputStatBlockEntity) level.getBlockEntity(new BlockPos(0, 64, 5))).getInputContainer(),
            1, ((TemplateCopierBlockEntity) level.getBlockEntity(new BlockPos(3, 64, 5))).getContainer(),
            2, ((TemplateDeconstructorBlockEntity) level.getBlockEntity(new BlockPos(6, 64, 5))).getContainer(),
            3, ((TemplateProducerAccess) level.getBlockEntity(new BlockPos(9, 64, 5))).getTemplateContainer(),
            4, ((ItemTemplateManagerBlockEntity) level.getBlockEntity(new BlockPos(12, 64, 5))).getContainer(),
            5, ((ItemInputSourceBlockEntity) level.getBlockEntity(new BlockPos(15, 64, 5))).getContainer(),
            9, ((TemplateProducerAccess) level.getBlockEntity(new BlockPos(27, 64, 5))).getTemplateContainer());
        // The input stat block, item template manager and item input source take the diamond item
        // template; the copier, deconstructor and both producers take the factory template.
        held.forEach((index, container) -> container.setItem(0, index == 0 || index == 4 || index == 5 ? itemTemplate.copy() : factoryTemplate.copy()));
        for (int index : held.keySet()) {
            // destroyBlock must report success for every filled machine, or the drop count below
            // would be checked against blocks still standing.
            assertTrue(player.gameMode.destroyBlock(new BlockPos(index * 3, 64, 5)));
        }
        // Seven filled machines must give exactly seven item entities, one per held stack, so
        // breaking the blocks adds no other drops here.
        assertEquals(held.size(), drops(level).size());
        // The stress producer at x = 27 must be removed from the world, not just emptied.
        assertTrue(level.getBlockState(new BlockPos(27, 64, 5)).isAir());
    }

    /** Puts the stack in the player's inventory and shift-clicks it into the open machine's slot, as the client does. */
    static void shiftClickIn(ServerPlayer player, ItemStack stack) {
        // Slot 9 is the first main-inventory slot after the hotbar; the quick-move click is sent
        // through the client game mode to the open menu's id, the path a real shift-click takes.
        player.getInventory().setItem(9, stack);
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(player.containerMenu.containerId, 1, 0, ClickType.QUICK_MOVE, Minecraft.getInstance().player);
    }

    static ItemStack rendered(BlockPos pos) {
        ItemRenderer renderer = Minecraft.getInstance().getItemRenderer();
        // The renderer records what it drew; clearing the list first makes its first entry belong
        // to this block entity's render at partial tick 0, which must report that it drew.
        renderer.rendered.clear();
        assertTrue(BlockEntityRenderers.render(Minecraft.getInstance().level.getBlockEntity(pos), 0));
        return renderer.rendered.isEmpty() ? ItemStack.EMPTY : renderer.rendered.get(0).stack();
    }

    static int count(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            // Only stacks of the given item count, summed over every slot, so a chest split into
            // several stacks still gives one total.
            total += container.getItem(slot).is(item) ? container.getItem(slot).getCount() : 0;
        }
        return total;
    }

    @Test
    void itemInputSourceFeedsItsNeighbourAtTheRateSetOnItsScreen() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        ServerLevel level = player.serverLevel();
        BlockPos pos = new BlockPos(0, 64, 3);
        placeBlock(player, ModBlocks.ITEM_INPUT_SOURCE.get(), pos);
        placeBlock(player, Blocks.CHEST, pos.relative(Direction.EAST));
        // The screen must be open before the shift-click, since the click goes to the player's
        // current menu.
        open(player, pos, ItemInputSourceScreen.class);
        shiftClickIn(player, TrialTemplateData.createCertifiedItemTemplate(new ItemStack(Items.DIAMOND)));

        ItemInputSourceScreen screen = TestHost.screen(ItemInputSourceScreen.class);
        // The rate starts at 60 a minute, so +60 shows 120; switching to the per-second unit shows
        // that as 2, and +1 in that unit makes 3.00 a second, i.e. 180 a minute.
        TestHost.click(screen, "+60");
        assertTrue(TestHost.render(screen).contains("速率: 120/分钟"));
        TestHost.click(screen, "每秒");
        TestHost.click(screen, "+1");
        String text = TestHost.render(screen);
        // The empty-item line must be gone, proving the shift-click placed the diamond template in
        // the source.
        assertTrue(text.contains("速率: 3.00/秒") && !text.contains("物品: 无"), text);

        // Each second's budget of 3 goes out at once; any 20 ticks hold one new second.
        Container chest = (Container) level.getBlockEntity(pos.relative(Direction.EAST));
        // One tick is enough for the first second's 3 diamonds to reach the chest east of the
        // source.
        level.getServer().tickServer(1);
        assertEquals(3, count(chest, Items.DIAMOND));
        // Twenty more ticks begin exactly one more second, adding 3 for 6.
        level.getServer().tickServer(20);
        assertEquals(6, count(chest, Items.DIAMOND));
        // With its template set, the block entity renders the template's diamond.
        assertEquals(Items.DIAMOND, rendered(pos).getItem());

        // With its neighbour gone, the next second's budget can be pulled through its item capability.
        player.gameMode.destroyBlock(pos.relative(Direction.EAST));
        // With no neighbour, twenty ticks leave one second's 3 diamonds waiting in the source's
        // own slot 0.
        level.getServer().tickServer(20);
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        // Asking for up to 64 takes all 3 waiting, and the second call finds nothing more.
        assertEquals(3, handler.extractItem(0, 64, false).getCount());
        assertTrue(handler.extractItem(0, 64, false).isEmpty());
    }

    @Test
    void energyInputSourcePushesTheRateSetOnItsScreenIntoAProducer() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        ServerLevel level = player.serverLevel();
        BlockPos pos = new BlockPos(0, 64, 3);
        placeBlock(player, ModBlocks.ENERGY_INPUT_SOURCE.get(), pos);
        // The producer above is given a template drawing 5000 FE/t, more than the source offers,
        // so everything pushed is taken, as the 3 × 1019 below shows.
        placeBlock(player, ModBlocks.TEMPLATE_PRODUCER.get(), pos.above());
        ((TemplateProducerAccess) level.getBlockEntity(pos.above())).getTemplateContainer().setItem(0, deployable(60, 60, Map.of(), 5000));

        open(player, pos, EnergyInputSourceScreen.class);
        EnergyInputSourceScreen screen = TestHost.screen(EnergyInputSourceScreen.class);
        // The rate starts at 20 FE/t, so +1K then -1 give 20 + 1000 - 1 = 1019.
        TestHost.click(screen, "+1K");
        TestHost.click(screen, "-1");
        assertTrue(TestHost.render(screen).contains("速率: 1019 FE/t"));
        // The labels must still not overlap once this four-digit rate is shown.
        TestHost.assertNoTextOverlaps(screen);

        // Three ticks push 3 × 1019 = 3057 FE, leaving the source's buffer at 0 of twenty ticks'
        // worth, 20 × 1019 = 20380.
        level.getServer().tickServer(3);
        IEnergyStorage producer = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.above(), null);
        assertEquals(3 * 1019, producer.getEnergyStored());
        String text = TestHost.render(screen);
        assertTrue(text.contains("缓存: 0 / 20380") && text.contains("输出中: 1019 FE/t"), text);

        // With the producer gone the source keeps what it would have pushed: two ticks bank 2 ×
        // 1019 = 2038 FE, all of it extractable, while the source accepts no energy pushed into
        // it.
        player.gameMode.destroyBlock(pos.above());
        level.getServer().tickServer(2);
        IEnergyStorage source = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
        assertEquals(2 * 1019, source.extractEnergy(100_000, false));
        assertEquals(0, source.receiveEnergy(100, false));
    }

    @Test
    void templateProducerPaysInputsAndEnergyAndPushesItsOutputForward() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        ServerLevel level = player.serverLevel();
        BlockPos pos = new BlockPos(0, 64, 3);
        placeBlock(player, ModBlocks.TEMPLATE_PRODUCER.get(), pos);
        // The output chest is in front along the producer's facing, the input chest on its
        // clockwise side, and the energy source below.
        Direction facing = level.getBlockState(pos).getValue(TemplateProducerBlock.FACING);
        BlockPos output = pos.relative(facing);
        BlockPos input = pos.relative(facing.getClockWise());
        placeBlock(player, Blocks.CHEST, output);
        placeBlock(player, Blocks.CHEST, input);
        placeBlock(player, ModBlocks.ENERGY_INPUT_SOURCE.get(), pos.below());
        ((Container) level.getBlockEntity(input)).setItem(0, new ItemStack(Items.REDSTONE, 3));

        // 120 ingots in a 60 s trial eating 60 redstone a minute and 10 FE/t: 2 a second, half a redstone
        // and 100 FE each; a stress template is refused.
        open(player, pos, TemplateProducerScreen.class);
        // Built through the longer overload with a trailing 4.0, this is the stress template; the
        // producer must leave its slot empty when it is shifted in.
        ItemStack stressTemplate = TrialTemplateData.copyCertifiedTemplate(TrialTemplateData.createCertifiedTemplate(
            new ItemStack(Items.IRON_INGOT), 60, 120, Map.of(), List.of(), Map.of(), 0, 4.0), null);
        shiftClickIn(player, stressTemplate);
        assertTrue(((TemplateProducerAccess) level.getBlockEntity(pos)).getTemplateContainer().isEmpty());
        player.getInventory().setItem(9, ItemStack.EMPTY);
        shiftClickIn(player, deployable(60, 120, Map.of(BuiltInRegistries.ITEM.getKey(Items.REDSTONE), 60), 10));

        // 100 ticks are 5 seconds, room for 10 ingots, but 3 redstone at half a redstone each pays
        // for only 6 and empties the input chest.
        level.getServer().tickServer(100);
        Container out = (Container) level.getBlockEntity(output);
        assertEquals(6, count(out, Items.IRON_INGOT));
        assertEquals(0, count((Container) level.getBlockEntity(input), Items.REDSTONE));
        // The buffer reads x/200, twenty ticks of 10 FE/t, and the status reports missing inputs
        // now that redstone has run out.
        String text = TestHost.render(TestHost.screen(TemplateProducerScreen.class));
        // Each line fits the 160 px cut whole: rate per minute and buffer capacity included.
        assertTrue(!text.contains("Output: none") && text.contains("Rate: 2.00/20t 120.00/min")
            && text.matches("(?s).*FE: 10/t \\(\\d+/200\\).*") && text.contains("Missing inputs: "), text);
        // The rendered item is the template's output, the iron ingot.
        assertEquals(Items.IRON_INGOT, rendered(pos).getItem());

        ((Container) level.getBlockEntity(input)).setItem(0, new ItemStack(Items.REDSTONE, 10));
        // After the refill one more second yields its 2 ingots, for 8, and the status is back to
        // running.
        level.getServer().tickServer(20);
        assertEquals(8, count(out, Items.IRON_INGOT));
        assertTrue(TestHost.render(TestHost.screen(TemplateProducerScreen.class)).contains("Running"));
    }

    @Test
    void aTemplateMakingFewerItemsThanItsTrialHasSecondsCanBePaid() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        ServerLevel level = player.serverLevel();
        BlockPos pos = new BlockPos(0, 64, 3);
        placeBlock(player, ModBlocks.TEMPLATE_PRODUCER.get(), pos);
        // Output chest in front and energy source below; there is no input chest because this
        // template has no item inputs.
        BlockPos output = pos.relative(level.getBlockState(pos).getValue(TemplateProducerBlock.FACING));
        placeBlock(player, Blocks.CHEST, output);
        placeBlock(player, ModBlocks.ENERGY_INPUT_SOURCE.get(), pos.below());
        // 36 ingots in 60 s at 30 FE/t: each costs 1000 FE, more than 20 ticks of draw hold, every
        // 33 or 34 ticks; a source at exactly 30 FE/t pays all 36 once the buffer has filled.
        ((TemplateProducerAccess) level.getBlockEntity(pos)).getTemplateContainer().setItem(0, deployable(60, 36, Map.of(), 30));
        ((EnergyInputSourceBlockEntity) level.getBlockEntity(pos.below())).adjustOutputPerTick(10);
        // adjustOutputPerTick(10) lifted the source from 20 to 30 FE/t, the template's own draw;
        // the first 1200 ticks let the buffer fill, and only the next 1200, one whole 60 s trial,
        // are counted.
        level.getServer().tickServer(1200);
        int made = count((Container) level.getBlockEntity(output), Items.IRON_INGOT);
        level.getServer().tickServer(1200);
        // 36 in those 1200 ticks is one every 1200 / 36 ≈ 33.3 ticks, each paid with 60 × 20 × 30
        // / 36 = 1000 FE.
        assertEquals(36, count((Container) level.getBlockEntity(output), Items.IRON_INGOT) - made);

        // The stress producer keeps the same buffer.
        BlockPos stress = new BlockPos(6, 64, 3);
        placeBlock(player, ModBlocks.STRESS_TEMPLATE_PRODUCER.get(), stress);
        ((TemplateProducerAccess) level.getBlockEntity(stress)).getTemplateContainer().setItem(0, deployable(60, 36, Map.of(), 30));
        // The stress producer takes 1020 of the 2000 FE offered, enough for a whole 1000 FE item,
        // where twenty ticks of 30 FE/t would be only 600.
        assertEquals(1020, level.getCapability(Capabilities.EnergyStorage.BLOCK, stress, null).receiveEnergy(2000, false));
    }

    /**
     * Sends the menu button id to the open menu the given number of times, through the client game
     * mode as a real button press would.
     */
    static void press(ServerPlayer player, int button, int times) {
        for (int i = 0; i < times; i++) {
            Minecraft.getInstance().gameMode.handleInventoryButtonClick(player.containerMenu.containerId, button);
        }
    }

    @Test
    void ratesClampToTheirRangeAndStepInTheShownUnit() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        ServerLevel level = player.serverLevel();
        BlockPos itemPos = new BlockPos(0, 64, 3);
        BlockPos energyPos = new BlockPos(4, 64, 3);
        placeBlock(player, ModBlocks.ITEM_INPUT_SOURCE.get(), itemPos);
        placeBlock(player, ModBlocks.ENERGY_INPUT_SOURCE.get(), energyPos);
        ItemInputSourceBlockEntity items = (ItemInputSourceBlockEntity) level.getBlockEntity(itemPos);
        EnergyInputSourceBlockEntity energy = (EnergyInputSourceBlockEntity) level.getBlockEntity(energyPos);

        open(player, itemPos, ItemInputSourceScreen.class);
        // Two presses of button 0 take the default rate down to 0 and hold it there, the bottom of
        // the range.
        press(player, 0, 2);
        assertEquals(0, items.getRatePerMinute());
        press(player, 7, 1);
        // Button 7 and then 22 presses of button 5 overshoot, and the rate stops at its top of
        // 76,800 a minute.
        press(player, 5, 22);
        assertEquals(76_800, items.getRatePerMinute());
        // Button 2 lowers by 60 in the unit then shown, 76,800 to 76,740; after button 6 the same
        // button lowers by only 1, to 76,739, so the step follows the shown unit.
        press(player, 2, 1);
        assertEquals(76_740, items.getRatePerMinute());
        press(player, 6, 1);
        press(player, 2, 1);
        assertEquals(76_739, items.getRatePerMinute());

        open(player, energyPos, EnergyInputSourceScreen.class);
        // Button 0 brings the energy rate to 0; 101 presses of button 5 then reach the 100,000
        // FE/t ceiling and stay there.
        press(player, 0, 1);
        assertEquals(0, energy.getOutputPerTick());
        press(player, 5, 101);
        assertEquals(100_000, energy.getOutputPerTick());
        // With no neighbour to push into, one tick fills the buffer with that tick's 100,000 FE.
        level.getServer().tickServer(1);
        assertEquals(100_000, energy.getBufferedEnergy());
        // A lower rate shrinks the buffer to twenty ticks of it.
        press(player, 0, 99);
        // 99 presses of button 0 leave 1,000 FE/t, whose twenty ticks are 20,000, so the 100,000
        // already held is cut to that and the screen shows the buffer full.
        assertEquals(20_000, energy.getBufferedEnergy());
        assertTrue(TestHost.render(TestHost.screen(EnergyInputSourceScreen.class)).contains("缓存: 20000 / 20000"));
    }

    @Test
    void inACompactRoomSourcesAndProducersOutputOnlyWhileItsTrialRuns() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        // This test runs in the compact dimension, where a source or producer emits only inside a
        // room whose trial is running.
        ServerLevel level = player.getServer().getLevel(MinecraftServer.COMPACT_WORLD);
        BlockPos min = new BlockPos(0, 64, 0);
        BlockPos max = new BlockPos(6, 68, 6);
        // The room spans (0,64,0) to (6,68,6); the second item source at x = 20 lies outside it
        // and serves as the control.
        TestHost.buildRoom(level, min, max);
        BlockPos source = new BlockPos(1, 64, 1);
        BlockPos producer = new BlockPos(4, 65, 4);
        BlockPos outside = new BlockPos(20, 64, 1);
        // Each source gets a chest above it and the diamond template set straight into its slot,
        // with no screen involved.
        for (BlockPos pos : List.of(source, outside)) {
            level.setBlockAndUpdate(pos, ModBlocks.ITEM_INPUT_SOURCE.get().defaultBlockState());
            level.setBlockAndUpdate(pos.above(), Blocks.CHEST.defaultBlockState());
            ((ItemInputSourceBlockEntity) level.getBlockEntity(pos)).getContainer().setItem(0, TrialTemplateData.createCertifiedItemTemplate(new ItemStack(Items.DIAMOND)));
        }
        level.setBlockAndUpdate(producer, ModBlocks.TEMPLATE_PRODUCER.get().defaultBlockState());
        level.setBlockAndUpdate(producer.below(), ModBlocks.ENERGY_INPUT_SOURCE.get().defaultBlockState());
        level.setBlockAndUpdate(producer.relative(level.getBlockState(producer).getValue(TemplateProducerBlock.FACING)), Blocks.CHEST.defaultBlockState());
        ((TemplateProducerAccess) level.getBlockEntity(producer)).getTemplateContainer().setItem(0, deployable(60, 1200, Map.of(), 1));

        // Forty ticks before any trial: nothing is emitted, the producer stores no energy and its
        // energy source has nothing to give; that extract is simulated, so it takes nothing.
        level.getServer().tickServer(40);
        assertTrue(((Container) level.getBlockEntity(source.above())).isEmpty());
        assertEquals(0, ((TemplateProducerAccess) level.getBlockEntity(producer)).getStoredEnergy());
        assertEquals(0, level.getCapability(Capabilities.EnergyStorage.BLOCK, producer.below(), null).extractEnergy(100, true));

        // Starting the trial for exactly these bounds lets the inside machines run; 1200 ingots in
        // 60 s is one a tick at 1 FE/t, so forty ticks must yield some.
        CompactTrialState.startTrial(level.getServer(), level, new RoomBounds(min, max));
        level.getServer().tickServer(40);
        assertTrue(count((Container) level.getBlockEntity(source.above()), Items.DIAMOND) > 0);
        assertTrue(count((Container) level.getBlockEntity(producer.relative(level.getBlockState(producer).getValue(TemplateProducerBlock.FACING))), Items.IRON_INGOT) > 0);
        // The outside source is in no running room and still emits nothing.
        assertTrue(((Container) level.getBlockEntity(outside.above())).isEmpty());
    }

    @Test
    void producerPaymentsCarryTheirRemaindersBetweenPulls() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        ServerLevel level = player.serverLevel();
        BlockPos pos = new BlockPos(0, 64, 3);
        placeBlock(player, ModBlocks.TEMPLATE_PRODUCER.get(), pos);
        // The input chest here is on the counter-clockwise side and there is no output chest, so
        // ingots leave only through the item capability below.
        BlockPos input = pos.relative(level.getBlockState(pos).getValue(TemplateProducerBlock.FACING).getCounterClockWise());
        placeBlock(player, Blocks.CHEST, input);
        ((Container) level.getBlockEntity(input)).setItem(0, new ItemStack(Items.REDSTONE, 3));
        // 2 ingots a tick, each costing 3/4 redstone and 1.5 FE: the first pull rounds up, the rest carry.
        TemplateProducerAccess access = (TemplateProducerAccess) level.getBlockEntity(pos);
        // 2400 ingots in 60 s is 40 a second, 2 a tick; 1800 redstone a minute is 0.75 per ingot
        // and 3 FE/t is 1.5 FE per ingot.
        access.getTemplateContainer().setItem(0, deployable(60, 2400, Map.of(BuiltInRegistries.ITEM.getKey(Items.REDSTONE), 1800), 3));
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
        // These 6 FE, put straight into the producer, are all the energy it gets, since no energy
        // source is placed.
        assertEquals(6, energy.receiveEnergy(6, false));
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);

        // Pull 1 pays 1 redstone and 2 FE, carrying 0.25 and 0.5; pull 2 pays 1 and 1, carrying
        // 0.5 and 0; pull 3 pays 1 and 2, carrying 0.75 and 0.5; pull 4 pays no redstone and 1 FE,
        // carrying 0 and 0.
        int[] redstoneAfter = {2, 1, 0, 0};
        int[] energyAfter = {4, 3, 1, 0};
        for (int pull = 0; pull < 4; pull++) {
            // Two ingots, a tick's worth, have been taken, so a tick passes before the third pull.
            if (pull == 2) {
                level.getServer().tickServer(1);
            }
            assertEquals(1, handler.extractItem(0, 1, false).getCount());
            assertEquals(redstoneAfter[pull], count((Container) level.getBlockEntity(input), Items.REDSTONE));
            assertEquals(energyAfter[pull], access.getStoredEnergy());
        }
        // Next tick there is nothing left to pay with: the pull is empty and the producer reports
        // missing_inputs and blocked production.
        level.getServer().tickServer(1);
        assertTrue(handler.extractItem(0, 1, false).isEmpty());
        assertEquals("missing_inputs", access.getProductionStatusMessage());
        assertTrue(access.isProductionBlocked());
    }

    @Test
    void aNeighbourThatTakesOnlyPartIsChargedOnlyForWhatItTook() {
        ServerPlayer player = TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
        ServerLevel level = player.serverLevel();
        // An item source at 3 a second beside a chest with room for one diamond.
        BlockPos source = new BlockPos(0, 64, 3);
        placeBlock(player, ModBlocks.ITEM_INPUT_SOURCE.get(), source);
        placeBlock(player, Blocks.CHEST, source.above());
        fillLeavingRoomForOne((Container) level.getBlockEntity(source.above()), Items.DIAMOND);
        ItemInputSourceBlockEntity items = (ItemInputSourceBlockEntity) level.getBlockEntity(source);
        // adjustRate(120) lifts the 60-a-minute start to 180, the 3 a second named above.
        items.adjustRate(120);
        items.getContainer().setItem(0, TrialTemplateData.createCertifiedItemTemplate(new ItemStack(Items.DIAMOND)));

        // A producer making 2 ingots a tick for a redstone each, facing a chest with room for one.
        BlockPos producer = new BlockPos(6, 64, 3);
        placeBlock(player, ModBlocks.TEMPLATE_PRODUCER.get(), producer);
        Direction facing = level.getBlockState(producer).getValue(TemplateProducerBlock.FACING);
        placeBlock(player, Blocks.CHEST, producer.relative(facing));
        placeBlock(player, Blocks.CHEST, producer.relative(facing.getClockWise()));
        fillLeavingRoomForOne((Container) level.getBlockEntity(producer.relative(facing)), Items.IRON_INGOT);
        Container redstone = (Container) level.getBlockEntity(producer.relative(facing.getClockWise()));
        redstone.setItem(0, new ItemStack(Items.REDSTONE, 10));

        TemplateProducerAccess access = (TemplateProducerAccess) level.getBlockEntity(producer);
        // 2400 in 60 s with 2400 redstone a minute is one redstone per ingot and 2 ingots a tick,
        // with no energy cost.
        access.getTemplateContainer().setItem(0, deployable(60, 2400, Map.of(BuiltInRegistries.ITEM.getKey(Items.REDSTONE), 2400), 0));

        // An energy source at 20 FE/t under an idle producer's buffer that lacks 10 FE.
        BlockPos idle = new BlockPos(12, 64, 3);
        placeBlock(player, ModBlocks.TEMPLATE_PRODUCER.get(), idle);
        placeBlock(player, ModBlocks.ENERGY_INPUT_SOURCE.get(), idle.below());
        ((TemplateProducerAccess) level.getBlockEntity(idle)).getTemplateContainer().setItem(0, deployable(60, 60, Map.of(), 10));
        // At 10 FE/t this producer's buffer holds 20 × 10 = 200, so 190 leaves room for exactly
        // 10.
        level.getCapability(Capabilities.EnergyStorage.BLOCK, idle, null).receiveEnergy(190, false);

        // One tick in which each sender offers more than its neighbour has room for and must be
        // charged only for what went in.
        level.getServer().tickServer(1);
        // Of this second's 3 diamonds the chest took one, so 2 stay in the source.
        assertEquals(2, level.getCapability(Capabilities.ItemHandler.BLOCK, source, null).extractItem(0, 64, false).getCount());
        // Only one ingot fit, so only one of the 10 redstone was taken.
        assertEquals(9, count(redstone, Items.REDSTONE));
        // The energy source made 20 FE this tick but pushed only the 10 that fit, so 10 remain to
        // extract.
        assertEquals(10, level.getCapability(Capabilities.EnergyStorage.BLOCK, idle.below(), null).extractEnergy(100, false));
    }

    /**
     * Slot 0 gets 63 and every other slot 64, so for items stacking to 64 the container has room
     * for exactly one more.
     */
    static void fillLeavingRoomForOne(Container chest, Item item) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            chest.setItem(slot, new ItemStack(item, slot == 0 ? 63 : 64));
        }
    }
}
