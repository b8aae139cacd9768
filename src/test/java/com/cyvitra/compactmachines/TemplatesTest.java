/*
 * Drives each template machine as a player would, through a started server and the block's opened
 * screen. The static helpers are shared with TemplateRulesTest: `start` gives a player,
 * `placeAndOpen` places a block at MACHINE and returns its screen, `master` builds a standard
 * master template, and `chest` fills a chest beside the machine. Each test clicks menu slots and
 * buttons by label, then checks the drawn text, the status messages, the items in the machine's
 * slots and the chests' contents. Tooltips, the crafting recipe and the JEI drag targets are
 * checked through the same server and screens.
 */
package com.cyvitra.compactmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitra.compactmachines.integration.jei.GggJeiPlugin;
import com.cyvitra.compactmachines.registry.ModItems;
import com.cyvitra.compactmachines.world.block.entity.ConfigEditorBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.ItemTemplateManagerBlockEntity;
import com.cyvitra.compactmachines.world.screen.ConfigEditorScreen;
import com.cyvitra.compactmachines.world.screen.ItemTemplateManagerScreen;
import com.cyvitra.compactmachines.world.screen.TemplateCopierScreen;
import com.cyvitra.compactmachines.world.screen.TemplateDeconstructorScreen;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.library.ingredients.itemStacks.TypedItemStack;
import mezz.jei.library.load.registration.GuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Each job of the templates as a player uses it: the blocks' screens, tooltips, crafting and JEI. */
class TemplatesTest {
    /**
     * The machine sits four blocks east of the player's start at (0,64,0). Every chest in these
     * tests is placed at an offset from it.
     */
    static final BlockPos MACHINE = new BlockPos(4, 64, 0);

    /**
     * Each call boots the mod once and starts a new server with the player standing in the
     * overworld.
     */
    static ServerPlayer start() {
        return TestHost.startWithPlayer(Level.OVERWORLD, new BlockPos(0, 64, 0));
    }

    /** Places the block from the player's hand and right-clicks it with the hand empty. */
    static <S extends Screen> S placeAndOpen(ServerPlayer player, Item blockItem, Class<S> screen) {
        TestHost.place(player, new ItemStack(blockItem), MACHINE);
        TestHost.use(player, MACHINE);
        return TestHost.screen(screen);
    }

    /**
     * The time is fixed at 60 s and the count at 30, so every master from this helper is titled
     * with 0.50 per 20 ticks (30.00 per minute).
     */
    static ItemStack master(Item output, Map<ResourceLocation, Integer> materials) {
        return TrialTemplateData.createCertifiedTemplate(new ItemStack(output), 60, 30, materials);
    }

    /**
     * Materials are keyed by the item's registry id, and this returns that key.
     */
    static ResourceLocation id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    /** A chest at the position holding the stacks. */
    static Container chest(ServerLevel level, BlockPos pos, ItemStack... stacks) {
        level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        Container chest = (Container) level.getBlockEntity(pos);
        // Stacks go into slots 0, 1, 2 and so on in argument order, which the tests rely on when
        // they later address a slot by index.
        for (int i = 0; i < stacks.length; i++) {
            chest.setItem(i, stacks[i]);
        }
        return chest;
    }

    static int count(Container container, Item item) {
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            // Sums the counts of every stack of that item across all slots. The result is 0 when
            // none is present.
            total += container.getItem(i).is(item) ? container.getItem(i).getCount() : 0;
        }
        return total;
    }

    static void clickSlot(AbstractContainerScreen<?> screen, int index) {
        Slot slot = screen.getMenu().getSlot(index);
        // Left-clicks one pixel inside the slot's top-left corner, at a point on screen made of
        // the GUI origin plus the slot's offset.
        screen.mouseClicked(screen.getGuiLeft() + slot.x + 1, screen.getGuiTop() + slot.y + 1, 0);
    }


    @Test
    void itemTemplateManagerSelectsTheCarriedItemCertifiesAndClears() {
        ServerPlayer player = start();
        // The 5 diamonds at inventory index 1 appear in this menu as slot 29.
        player.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 5));
        ItemTemplateManagerScreen screen = placeAndOpen(player, ModItems.ITEM_TEMPLATE_MANAGER.get(), ItemTemplateManagerScreen.class);
        ItemTemplateManagerBlockEntity manager = (ItemTemplateManagerBlockEntity) player.level().getBlockEntity(MACHINE);
        // This is a point inside the sample box, relative to the GUI origin. The JEI test drops
        // onto the same point.
        int sampleX = screen.getGuiLeft() + 40;
        int sampleY = screen.getGuiTop() + 35;

        // Certifying with nothing selected only shows the prompt text.
        TestHost.click(screen, "Certify");
        assertTrue(TestHost.render(screen).contains("请点击、拖入或从 JEI 拖入要认证的物品。"));

        // Picks up the diamonds, clicks the sample box with them to select diamond, then puts them
        // back in slot 29.
        clickSlot(screen, 29);
        screen.mouseClicked(sampleX, sampleY, 0);
        clickSlot(screen, 29);
        // A fresh graphics object is rendered directly so both the drawn texts and the drawn item
        // icons can be inspected.
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        assertTrue(graphics.texts.stream().anyMatch(text -> text.text().equals("已选择: Diamond")));
        assertTrue(graphics.items.stream().anyMatch(item -> item.stack().is(Items.DIAMOND) && item.x() == screen.getGuiLeft() + 36));
        // Selecting a sample uses up none of the carried stack.
        assertEquals(5, player.getInventory().getItem(1).getCount());

        TestHost.click(screen, "Certify");
        ItemStack output = manager.getContainer().getItem(ItemTemplateManagerBlockEntity.OUTPUT_SLOT);
        assertEquals(id(Items.DIAMOND), TrialTemplateData.itemTemplateItemId(output));
        assertEquals("物品模板认证完成。", TestHost.lastMessage(player));
        // The menu's slot 0 shows the same stack as the block entity's output slot.
        assertTrue(ItemStack.matches(output, screen.getMenu().getSlot(0).getItem()));

        // A second certify is refused while the output template has not been taken.
        TestHost.click(screen, "Certify");
        assertTrue(TestHost.render(screen).contains("请先取走输出槽里的认证模板。"));

        // Mouse button 1, a right-click, on the sample box clears the selection.
        screen.mouseClicked(sampleX, sampleY, 1);
        assertTrue(TestHost.render(screen).contains("已清除选择。"));
        assertTrue(screen.getMenu().getSelectedPreview().isEmpty());
    }

    @Test
    void templateCopierTakesMaterialsFromTheChestsAroundAndNamesTheCopy() {
        ServerPlayer player = start();
        ServerLevel level = player.serverLevel();
        // The insertion order is kept, and the copy's material map is compared against this map.
        Map<ResourceLocation, Integer> materials = new LinkedHashMap<>();
        materials.put(id(Items.IRON_INGOT), 8);
        materials.put(id(Items.REDSTONE), 2);
        player.getInventory().setItem(1, master(Items.GOLD_INGOT, materials));
        // One chest is east of the machine and one is diagonal to it. Both are searched, so
        // materials add up across them.
        Container east = chest(level, MACHINE.offset(1, 0, 0), new ItemStack(Items.IRON_INGOT, 5));
        Container diagonal = chest(level, MACHINE.offset(-1, 0, 1), new ItemStack(Items.IRON_INGOT, 5), new ItemStack(Items.REDSTONE, 1));
        TemplateCopierScreen screen = placeAndOpen(player, ModItems.TEMPLATE_COPIER.get(), TemplateCopierScreen.class);

        TestHost.click(screen, "Copy Template");
        // Copying with an empty certified slot only sets this status.
        assertEquals("Insert a factory master or deployable template.", screen.getMenu().getStatusMessage());

        clickSlot(screen, 3);
        clickSlot(screen, 0);
        String text = TestHost.render(screen);
        // The chests hold 10 iron between them, yet the line reads 8/8.
        assertTrue(text.contains("Iron Ingot 8/8"), text);
        assertTrue(text.contains("Redstone Dust 1/2"), text);
        TestHost.click(screen, "Copy Template");
        // Only 1 of the 2 redstone is present, so the copy stops with 1 missing.
        assertEquals("Missing: Redstone Dust x1", screen.getMenu().getStatusMessage());

        // The second redstone goes into the east chest's free slot 1.
        east.setItem(1, new ItemStack(Items.REDSTONE, 1));
        // The name mixes ASCII, accented Latin and CJK. TestHost.type presses keys only for ASCII
        // letters, digits and space, and sends every character as typed.
        String name = "Fabrik Ölmühle 工厂";
        EditBox nameBox = (EditBox) screen.children().get(0);
        screen.mouseClicked(nameBox.getX() + 2, nameBox.getY() + 2, 0);
        TestHost.type(screen, name);
        TestHost.click(screen, "Copy Template");

        ItemStack copy = screen.getMenu().getSlot(1).getItem();
        assertTrue(TrialTemplateData.isFactoryDeployableTemplate(copy));
        assertEquals(name, copy.getHoverName().getString());
        assertEquals(materials, TrialTemplateData.materials(copy));
        assertEquals("Template copied.", TestHost.lastMessage(player));
        // 10 iron minus 8 leaves 2 across both chests. 2 redstone minus 2 leaves none.
        assertEquals(2, count(east, Items.IRON_INGOT) + count(diagonal, Items.IRON_INGOT));
        assertEquals(0, count(east, Items.REDSTONE) + count(diagonal, Items.REDSTONE));

        // The copy is still in the output slot, so another copy is refused.
        TestHost.click(screen, "Copy Template");
        assertEquals("Take the output template first.", screen.getMenu().getStatusMessage());
    }

    @Test
    void templateDeconstructorPutsMaterialsIntoStorageAndDropsTheRest() {
        ServerPlayer player = start();
        ServerLevel level = player.serverLevel();
        Map<ResourceLocation, Integer> materials = new LinkedHashMap<>();
        materials.put(id(Items.IRON_INGOT), 100);
        materials.put(id(Items.REDSTONE), 5);
        // The deployable returns 100 iron and 5 redstone. A diamond and a master go in the next
        // two inventory slots to test refusal.
        ItemStack deployable = TrialTemplateData.copyCertifiedTemplate(master(Items.GOLD_INGOT, materials), "");
        player.getInventory().setItem(1, deployable);
        player.getInventory().setItem(2, new ItemStack(Items.DIAMOND));
        player.getInventory().setItem(3, master(Items.GOLD_INGOT, materials));
        // The chest gets 26 full stacks of dirt, leaving exactly one free slot in the 27-slot
        // chest.
        ItemStack[] fill = new ItemStack[26];
        Arrays.setAll(fill, i -> new ItemStack(Items.DIRT, 64));
        Container chest = chest(level, MACHINE.offset(0, 0, -1), fill);
        TemplateDeconstructorScreen screen = placeAndOpen(player, ModItems.TEMPLATE_DECONSTRUCTOR.get(), TemplateDeconstructorScreen.class);

        // The diamond in slot 30 and the master in slot 31 are each refused: the template slot
        // stays empty and the second click takes the stack back.
        for (int slot : new int[] {30, 31}) {
            clickSlot(screen, slot);
            clickSlot(screen, 0);
            assertTrue(screen.getMenu().getTemplate().isEmpty());
            clickSlot(screen, slot);
        }
        // The deployable in slot 29 is accepted.
        clickSlot(screen, 29);
        clickSlot(screen, 0);
        String text = TestHost.render(screen);
        assertTrue(text.contains("Iron Ingot x100\nRedstone Dust x5"), text);
        TestHost.assertNoTextOverlaps(screen);
        TestHost.click(screen, "Recover");

        assertTrue(screen.getMenu().getTemplate().isEmpty());
        // The one free slot takes a single stack of 64 iron.
        assertEquals(64, count(chest, Items.IRON_INGOT));
        Map<Item, Integer> dropped = new LinkedHashMap<>();
        // Dropped items are gathered per item, counting only entities standing in the machine's
        // block.
        for (var entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item && item.blockPosition().equals(MACHINE)) {
                dropped.merge(item.getItem().getItem(), item.getItem().getCount(), Integer::sum);
            }
        }
        // 100 iron minus the 64 stored leaves 36 dropped. All 5 redstone are dropped because the
        // chest has no room left.
        assertEquals(Map.of(Items.IRON_INGOT, 36, Items.REDSTONE, 5), dropped);
        assertEquals("Some materials were dropped.", TestHost.lastMessage(player));
    }

    @Test
    void tooltipsShowTheTemplatesAndTheirDetailsWhileShiftIsHeld() {
        ServerPlayer player = start();
        Item.TooltipContext context = Item.TooltipContext.EMPTY;
        // An item template shows only its title and its item.
        ItemStack itemTemplate = TrialTemplateData.createCertifiedItemTemplate(new ItemStack(Items.DIAMOND));
        assertEquals(List.of("Certified Item Template: Diamond", "Item: Diamond"),
            lines(itemTemplate.getTooltipLines(context, player, TooltipFlag.NORMAL)));

        ItemStack master = TrialTemplateData.createCertifiedTemplate(new ItemStack(Items.GOLD_INGOT), 60, 30,
            Map.of(id(Items.IRON_INGOT), 8), List.of(), Map.of(id(Items.REDSTONE), 90), 40, 2.5);
        // Without Shift, the tooltip shows the totals and only the number of material and input
        // types, then a hint.
        assertEquals(List.of(
            "Factory Master Template: Gold Ingot (0.50 per 20 ticks (30.00 per minute))",
            "Factory master template",
            "Copy it in a Template Copier, paying its materials.",
            "Output: Gold Ingot",
            "Made 30 in 60 s",
            "Rate: 0.50 per 20 ticks (30.00 per minute)",
            "Energy: 40 FE/t",
            "Stress: 2.50 su",
            "Material types: 1",
            "Input types: 1",
            "Hold Shift for inputs, energy and stress"), lines(master.getTooltipLines(context, player, TooltipFlag.NORMAL)));

        // The typed name replaces the generated title on the tooltip's first line.
        ItemStack deployable = TrialTemplateData.copyCertifiedTemplate(master, "Line A");
        // The Shift flag is static. The finally block resets it so that later tests see Shift
        // released even if an assertion fails.
        Screen.setShiftDown(true);
        try {
            List<String> shown = lines(deployable.getTooltipLines(context, player, TooltipFlag.NORMAL));
            assertEquals(List.of("Line A", "Factory deployable template"), shown.subList(0, 2));
            // 40 FE/t times 1200 ticks per minute gives 48000.00 FE per minute.
            assertEquals(List.of(
                "Inputs per minute:", "  Redstone Dust x90",
                "Energy:", "  40 FE/t (48000.00 FE per minute)",
                "Stress:", "  2.50 su"), shown.subList(shown.size() - 6, shown.size()));
        } finally {
            Screen.setShiftDown(false);
        }
    }

    static List<String> lines(List<Component> components) {
        List<String> lines = new ArrayList<>();
        // Flattens each component to its plain string, keeping the order, so tooltips compare as
        // lists of strings.
        components.forEach(component -> lines.add(component.getString()));
        return lines;
    }

    @Test
    void aMasterTemplateAloneInTheCraftingGridGivesItsItemTemplate() {
        ServerPlayer player = start();
        ItemStack[] grid = new ItemStack[9];
        // The master is placed alone in the centre cell, index 4 of the 3 by 3 grid, with every
        // other cell empty.
        Arrays.fill(grid, ItemStack.EMPTY);
        grid[4] = master(Items.GOLD_INGOT, Map.of(id(Items.IRON_INGOT), 8));
        CraftingInput input = CraftingInput.of(3, 3, List.of(grid));

        // orElseThrow fails the test when no recipe matches the grid.
        CraftingRecipe recipe = player.server.getRecipeManager().getRecipeFor(input, player.level()).orElseThrow();
        ItemStack result = recipe.assemble(input, player.level().registryAccess());

        assertTrue(TrialTemplateData.isCertifiedItemTemplate(result));
        assertEquals(id(Items.GOLD_INGOT), TrialTemplateData.itemTemplateItemId(result));
    }

    @Test
    void jeiDropsOntoTheSampleBoxAndTheConfigEditorSlotSelectTheItem() throws Exception {
        ServerPlayer player = start();
        // The plugin must carry JEI's annotation. It is then built through its public no-argument
        // constructor and registers its GUI handlers.
        assertTrue(GggJeiPlugin.class.isAnnotationPresent(JeiPlugin.class));
        GuiHandlerRegistration registration = new GuiHandlerRegistration();
        ((IModPlugin) GggJeiPlugin.class.getConstructor().newInstance()).registerGuiHandlers(registration);

        ItemTemplateManagerScreen manager = placeAndOpen(player, ModItems.ITEM_TEMPLATE_MANAGER.get(), ItemTemplateManagerScreen.class);
        drop(registration, manager, new ItemStack(Items.REDSTONE), manager.getGuiLeft() + 40, manager.getGuiTop() + 35);
        // The block entity and the menu both hold redstone, so the drop reached both.
        assertTrue(((ItemTemplateManagerBlockEntity) player.level().getBlockEntity(MACHINE)).getSelectedPreview().is(Items.REDSTONE));
        assertTrue(manager.getMenu().getSelectedPreview().is(Items.REDSTONE));

        // The screen is closed and the block removed so the config editor can be placed at the
        // same spot.
        manager.onClose();
        player.serverLevel().removeBlock(MACHINE, false);
        ConfigEditorScreen editor = placeAndOpen(player, ModItems.CONFIG_EDITOR.get(), ConfigEditorScreen.class);
        // The config editor's item slot sits at (27,35) from the GUI origin.
        drop(registration, editor, new ItemStack(Items.DIAMOND), editor.getGuiLeft() + 27, editor.getGuiTop() + 35);
        assertTrue(((ConfigEditorBlockEntity) player.level().getBlockEntity(MACHINE)).getSelectedPreview().is(Items.DIAMOND));
    }

    /** JEI's part: the handler for the open screen, the target under the drop point, accept. */
    static <T extends Screen> void drop(GuiHandlerRegistration registration, T screen, ItemStack stack, int x, int y) {
        // The helper finds the ghost handler registered for this screen's type. It then asks for
        // targets for the stack, accepts the first target whose area contains the point, and
        // completes the drag.
        IGhostIngredientHandler<T> handler = registration.getGhostIngredientHandler(screen).orElseThrow();
        List<IGhostIngredientHandler.Target<ItemStack>> targets = handler.getTargetsTyped(screen, new TypedItemStack(stack), true);
        assertFalse(targets.isEmpty());
        targets.stream().filter(target -> target.getArea().contains(x, y)).findFirst().orElseThrow().accept(stack);
        handler.onComplete();
        // Accepting a drop must leave the same screen open.
        assertEquals(screen, Minecraft.getInstance().screen);
    }
}
