/*
 * Registers one recipe serializer under the ggg_moduleworks namespace. It is a
 * SimpleCraftingRecipeSerializer that builds FactoryTemplateToItemTemplateRecipe through its
 * constructor reference. RECIPE_SERIALIZERS has to be registered on the mod event bus before
 * FACTORY_TEMPLATE_TO_ITEM_TEMPLATE can resolve.
 */
package com.cyvitra.compactmachines.registry;

import com.cyvitra.compactmachines.world.recipe.FactoryTemplateToItemTemplateRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipeSerializers {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "ggg_moduleworks");

    /**
     * Recipe data selects this serializer with the id
     * ggg_moduleworks:factory_template_to_item_template. The supplier runs only when the registry
     * fires, so calling get() on the holder before then fails.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<FactoryTemplateToItemTemplateRecipe>>
            FACTORY_TEMPLATE_TO_ITEM_TEMPLATE = RECIPE_SERIALIZERS.register(
            "factory_template_to_item_template",
            () -> new SimpleCraftingRecipeSerializer<>(FactoryTemplateToItemTemplateRecipe::new)
    );

    private ModRecipeSerializers() {
    }
}
