// Stand-in for Minecraft's CraftingRecipe (host not served).
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    CraftingBookCategory category();
}
