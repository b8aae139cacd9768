// Stand-in for Minecraft's BuiltInRegistries (host not served): the registries the mod reads, in the host's fill order.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU, null);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new MappedRegistry<>(Registries.RECIPE_SERIALIZER, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB, null);

    /** The order the host fires registry events in: blocks first, then items, then the rest. */
    public static final List<Registry<?>> IN_ORDER = List.of(BLOCK, ITEM, BLOCK_ENTITY_TYPE, MENU, RECIPE_SERIALIZER, CREATIVE_MODE_TAB);

    private BuiltInRegistries() {
    }
}
