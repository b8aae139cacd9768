// Stand-in for JEI's typed item stack (host not served): an ItemStack as a JEI ingredient.
package mezz.jei.library.ingredients.itemStacks;

import java.util.Optional;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.world.item.ItemStack;

public final class TypedItemStack implements ITypedIngredient<ItemStack> {
    private final ItemStack stack;

    public TypedItemStack(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    public ItemStack getIngredient() {
        return stack;
    }

    @Override
    public Optional<ItemStack> getItemStack() {
        return Optional.of(stack);
    }
}
