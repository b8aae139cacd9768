// Stand-in for NeoForge's DeferredHolder (host not served): a registry entry looked up once the register has fired.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        // Only a DeferredRegister bind sets value here; NeoForge instead looks the key up in its
        // registry.
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key.location());
        }
        return value;
    }

    public T value() {
        return get();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    static <R> ResourceKey<R> key(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        return ResourceKey.create(registry, id);
    }
}
