// Stand-in for Minecraft's Registry (host not served): ids both ways, raw ids, iteration.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    int getId(T value);

    T byId(int id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
