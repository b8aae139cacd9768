// Stand-in for NeoForge's DeferredItem (host not served).
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    DeferredItem(ResourceLocation id) {
        super(key(Registries.ITEM, id));
    }

    /**
     * Builds new ItemStack(get()), whereas NeoForge starts from getDefaultInstance().
     */
    public ItemStack toStack() {
        return new ItemStack(get());
    }

    @Override
    public Item asItem() {
        return get();
    }
}
