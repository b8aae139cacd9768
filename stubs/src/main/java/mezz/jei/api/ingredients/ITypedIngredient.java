// Stand-in for JEI's ITypedIngredient (host not served): an ingredient and, when it is one, its item stack.
package mezz.jei.api.ingredients;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public interface ITypedIngredient<T> {
    T getIngredient();

    default Optional<ItemStack> getItemStack() {
        return getIngredient() instanceof ItemStack stack ? Optional.of(stack) : Optional.empty();
    }
}
