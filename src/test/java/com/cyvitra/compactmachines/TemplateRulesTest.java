/*
 * Tests the rules that the template machines rely on. A certified master template keeps every
 * field through save and load, and its copies, including a copy of a copy, share its dependency
 * key. In the copier, a deployable copy of a nested template counts in place of that template's
 * materials, while a master or a deployable with a different key never does. A typed copy name is
 * cut to 48 UTF-8 bytes. The crafting recipe accepts nothing except one master template on its
 * own.
 */
package com.cyvitra.compactmachines;

import static com.cyvitra.compactmachines.TemplatesTest.chest;
import static com.cyvitra.compactmachines.TemplatesTest.count;
import static com.cyvitra.compactmachines.TemplatesTest.id;
import static com.cyvitra.compactmachines.TemplatesTest.master;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModItems;
import com.cyvitra.compactmachines.world.block.entity.TemplateCopierBlockEntity;
import com.cyvitra.compactmachines.world.screen.TemplateCopierScreen;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.template.TrialTemplateData.TemplateDependency;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;

import org.junit.jupiter.api.Test;

/** The rules the template jobs rest on: template data, dependency keys, material resolution, the name's bytes, the recipe's grid. */
class TemplateRulesTest {
    /**
     * Reuses the screen tests' machine spot, so chest offsets here are relative to the same block.
     */
    static final BlockPos COPIER = TemplatesTest.MACHINE;

    @Test
    void templateDataSurvivesSavingAndCopiesShareTheMastersDependencyKey() {
        ServerPlayer player = TemplatesTest.start();
        // The nested dependency has key "inner", a diamond output, a count of 2 and a cost of 3
        // string. The test only compares it whole after loading.
        TemplateDependency nested = new TemplateDependency("inner", id(Items.DIAMOND), 2, Map.of(id(Items.STRING), 3));
        // The master makes 30 gold in 60 s, costs 4 iron, takes 90 redstone per minute, and needs
        // 40 FE/t and 2.5 stress.
        ItemStack master = TrialTemplateData.createCertifiedTemplate(new ItemStack(Items.GOLD_INGOT), 60, 30,
            Map.of(id(Items.IRON_INGOT), 4), List.of(nested), Map.of(id(Items.REDSTONE), 90), 40, 2.5);

        var registries = player.level().registryAccess();
        // The master is saved to NBT and parsed back, so every assertion below reads a freshly
        // parsed stack, not the object that was built.
        ItemStack loaded = ItemStack.parseOptional(registries, (CompoundTag) master.save(registries));
        assertTrue(TrialTemplateData.isFactoryMasterTemplate(loaded));
        assertEquals(master.getHoverName().getString(), loaded.getHoverName().getString());
        assertEquals(Map.of(id(Items.IRON_INGOT), 4), TrialTemplateData.materials(loaded));
        assertEquals(List.of(nested), TrialTemplateData.templateDependencies(loaded));
        assertEquals(Map.of(id(Items.REDSTONE), 90), TrialTemplateData.inputsPerMinute(loaded));
        assertEquals(40, TrialTemplateData.energyPerTick(loaded));
        assertEquals(2.5, TrialTemplateData.stressRequirement(loaded));
        assertEquals(id(Items.GOLD_INGOT), TrialTemplateData.outputItemId(loaded));

        // The first copy gets a typed name. The copy of that copy gets an empty name, which falls
        // back to the generated title: 30 made in 60 s gives 0.50 per 20 ticks and 30.00 per
        // minute.
        ItemStack copy = TrialTemplateData.copyCertifiedTemplate(loaded, "Named");
        ItemStack copyOfCopy = TrialTemplateData.copyCertifiedTemplate(copy, "");
        assertTrue(TrialTemplateData.isFactoryDeployableTemplate(copy) && !TrialTemplateData.isFactoryMasterTemplate(copy));
        assertEquals("Factory Deployable Template: Gold Ingot (0.50 per 20 ticks (30.00 per minute))", copyOfCopy.getHoverName().getString());
        // The key is taken from the unsaved master. It must equal both copies' keys, and changing
        // only the output count from 30 to 31 must give a different key.
        String key = TrialTemplateData.templateDependencyKey(master);
        assertFalse(key.isBlank());
        assertEquals(key, TrialTemplateData.templateDependencyKey(copy));
        assertEquals(key, TrialTemplateData.templateDependencyKey(copyOfCopy));
        assertNotEquals(key, TrialTemplateData.templateDependencyKey(TrialTemplateData.createCertifiedTemplate(new ItemStack(Items.GOLD_INGOT), 60, 31,
            Map.of(id(Items.IRON_INGOT), 4), List.of(nested), Map.of(id(Items.REDSTONE), 90), 40, 2.5)));
    }

    @Test
    void aDeployableCopyOfTheNestedTemplateStandsInForItsMaterials() {
        ServerPlayer player = TemplatesTest.start();
        ServerLevel level = player.serverLevel();
        // The inner master makes diamonds from 4 iron. The dependency built from it is then
        // repeated with a count of 2, keeping its key, output and materials.
        ItemStack innerMaster = master(Items.DIAMOND, Map.of(id(Items.IRON_INGOT), 4));
        TemplateDependency once = TrialTemplateData.dependencyFromTemplate(innerMaster);
        TemplateDependency twice = new TemplateDependency(once.key(), once.outputItemId(), 2, once.materials());
        // The outer template needs 8 iron and 1 redstone directly, besides the inner dependency.
        ItemStack outer = TrialTemplateData.createCertifiedTemplate(new ItemStack(Items.GOLD_INGOT), 60, 30,
            Map.of(id(Items.IRON_INGOT), 8, id(Items.REDSTONE), 1), List.of(twice), Map.of(), 0);
        // This deployable also makes diamonds but costs 5 iron, so its key differs from the inner
        // master's and it must not stand in for it.
        ItemStack otherDeployable = TrialTemplateData.copyCertifiedTemplate(master(Items.DIAMOND, Map.of(id(Items.IRON_INGOT), 5)), "");
        // The chest holds, in slots 0 to 3, 4 iron, 1 redstone, the inner master and the other
        // deployable. Slot 4 stays free for later.
        Container chest = chest(level, COPIER.offset(0, 0, 1), new ItemStack(Items.IRON_INGOT, 4), new ItemStack(Items.REDSTONE, 1),
            innerMaster, otherDeployable);
        level.setBlockAndUpdate(COPIER, ModBlocks.TEMPLATE_COPIER.get().defaultBlockState());
        TemplateCopierBlockEntity copier = (TemplateCopierBlockEntity) level.getBlockEntity(COPIER);

        // A master with an empty material map is refused at button 0 with its own message.
        copier.getContainer().setItem(TemplateCopierBlockEntity.CERTIFIED_SLOT, master(Items.GOLD_INGOT, Map.of()));
        copier.handleMenuButton(player, 0);
        assertEquals("This template has no material cost.", copier.getStatusMessage());

        copier.getContainer().setItem(TemplateCopierBlockEntity.CERTIFIED_SLOT, outer);
        // Only the 4 loose iron count. Neither the inner master nor the deployable with the other
        // key adds any.
        assertEquals(4, copier.getEffectiveAvailableMaterials().get(id(Items.IRON_INGOT)));
        copier.handleMenuButton(player, 0);
        // The template needs 8 iron and 4 are available, so 4 are reported missing.
        assertEquals("Missing: Iron Ingot x4", copier.getStatusMessage());

        // A deployable copy of the inner master adds its 4 iron, so 4 loose plus 4 gives 8 and the
        // copy can go ahead.
        chest.setItem(4, TrialTemplateData.copyCertifiedTemplate(innerMaster, "Inner"));
        assertEquals(8, copier.getEffectiveAvailableMaterials().get(id(Items.IRON_INGOT)));
        copier.handleMenuButton(player, 0);
        assertEquals("Template copied.", copier.getStatusMessage());
        // The copy uses up the loose iron, the redstone and the standing-in deployable. The master
        // in slot 2 and the other deployable in slot 3 are left as they were.
        assertEquals(0, count(chest, Items.IRON_INGOT) + count(chest, Items.REDSTONE));
        assertTrue(chest.getItem(4).isEmpty());
        assertTrue(ItemStack.matches(innerMaster, chest.getItem(2)) && ItemStack.matches(otherDeployable, chest.getItem(3)));
    }

    @Test
    void theTypedNameIsCutAt48BytesAndClearedBeforeTheNextCopy() {
        ServerPlayer player = TemplatesTest.start();
        chest(player.serverLevel(), COPIER.offset(1, 0, 0), new ItemStack(Items.IRON_INGOT, 2));
        player.getInventory().setItem(1, master(Items.GOLD_INGOT, Map.of(id(Items.IRON_INGOT), 1)));
        TemplateCopierScreen screen = TemplatesTest.placeAndOpen(player, ModItems.TEMPLATE_COPIER.get(), TemplateCopierScreen.class);
        // Picks up the master from menu slot 3 and drops it into the certified slot 0.
        TemplatesTest.clickSlot(screen, 3);
        TemplatesTest.clickSlot(screen, 0);
        // The first child is the name box. Clicking just inside it gives it focus so the typed
        // characters reach it.
        EditBox nameBox = (EditBox) screen.children().get(0);
        screen.mouseClicked(nameBox.getX() + 2, nameBox.getY() + 2, 0);
        // The 20 characters are each 3 bytes in UTF-8, so they make 60 bytes.
        char[] name = new char[20];
        Arrays.fill(name, '工');
        for (char c : name) {
            screen.charTyped(c, 0);
        }

        TestHost.click(screen, "Copy Template");
        // 48 bytes divided by 3 bytes per character leaves 16 whole characters.
        assertEquals("工".repeat(16), screen.getMenu().getSlot(1).getItem().getHoverName().getString());
        // Moves the named copy out of output slot 1 to slot 4, because the copier refuses to copy
        // while its output is occupied.
        TemplatesTest.clickSlot(screen, 1);
        TemplatesTest.clickSlot(screen, 4);
        // With the box emptied, the next copy falls back to the generated title.
        nameBox.setValue("");
        TestHost.click(screen, "Copy Template");
        assertEquals("Factory Deployable Template: Gold Ingot (0.50 per 20 ticks (30.00 per minute))",
            screen.getMenu().getSlot(1).getItem().getHoverName().getString());
    }

    @Test
    void theRecipeTakesOneMasterTemplateAndNothingElse() {
        ServerPlayer player = TemplatesTest.start();
        ItemStack master = master(Items.GOLD_INGOT, Map.of(id(Items.IRON_INGOT), 1));
        ItemStack deployable = TrialTemplateData.copyCertifiedTemplate(master, "");
        // The four grids are two masters, a master with a diamond, a deployable alone and an empty
        // grid. Each must match no recipe at all.
        for (List<ItemStack> grid : List.of(
                List.of(master, master.copy(), ItemStack.EMPTY, ItemStack.EMPTY),
                List.of(master, new ItemStack(Items.DIAMOND), ItemStack.EMPTY, ItemStack.EMPTY),
                List.of(deployable, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY),
                List.of(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY))) {
            assertTrue(player.server.getRecipeManager().getRecipeFor(CraftingInput.of(2, 2, grid), player.level()).isEmpty());
        }
    }
}
