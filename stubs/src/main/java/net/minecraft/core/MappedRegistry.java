// Stand-in for Minecraft's MappedRegistry (host not served): entries in registration order, with an optional default.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();
    private final Map<T, Integer> rawIdOf = new IdentityHashMap<>();
    private final List<T> byRawId = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * Only a repeated id is refused. Registering one value under a second id overwrites its
     * entries, so getKey and getId then report the second id and its new raw id. Minecraft's
     * registry refuses a duplicate value as well.
     */
    public T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        idOf.put(value, id);
        rawIdOf.put(value, byRawId.size());
        byRawId.add(value);
        return value;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value == null && defaultId != null ? byId.get(defaultId) : value;
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = idOf.get(value);
        return id == null ? defaultId : id;
    }

    /**
     * An unknown value gives -1 even when a default id is set, whereas Minecraft's defaulted
     * registry returns the default entry's id.
     */
    @Override
    public int getId(T value) {
        Integer id = rawIdOf.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        if (id >= 0 && id < byRawId.size()) {
            return byRawId.get(id);
        }
        return defaultId == null ? null : byId.get(defaultId);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }

    public int size() {
        return byRawId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byRawId).iterator();
    }
}
