/*
 * A custom crafting recipe that turns one factory master template, placed alone in any crafting
 * grid, into an item template derived from it. matches and assemble both use
 * findSingleFactoryTemplate, so the result is built only from a grid that passes the same check.
 */
package com.cyvitra.compactmachines.world.recipe;

import com.cyvitra.compactmachines.registry.ModRecipeSerializers;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class FactoryTemplateToItemTemplateRecipe extends CustomRecipe {
    public FactoryTemplateToItemTemplateRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return findSingleFactoryTemplate(input) != null;
    }

    /**
     * Checks the grid again and returns an empty stack if it does not hold exactly one template,
     * so a call without a prior match yields nothing.
     */
    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider provider) {
        ItemStack templateStack = findSingleFactoryTemplate(input);
        if (templateStack == null) {
            return ItemStack.EMPTY;
        }
        return TrialTemplateData.createItemTemplateFromCertifiedTemplate(templateStack);
    }

    /**
     * Any grid with at least one cell fits, since the recipe needs only one item in any slot.
     */
    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= 1;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeSerializers.FACTORY_TEMPLATE_TO_ITEM_TEMPLATE.get();
    }

    /**
     * Scans every slot and fails at once on a non-template item or a second template. An empty
     * grid returns null because nothing was found. For example, a template plus any other item, or
     * two templates, both give null.
     */
    private static ItemStack findSingleFactoryTemplate(CraftingInput input) {
        ItemStack foundTemplate = null;
        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            if (!TrialTemplateData.isFactoryMasterTemplate(stack)) {
                return null;
            }
            if (foundTemplate != null) {
                return null;
            }
            foundTemplate = stack;
        }
        return foundTemplate;
    }
}
