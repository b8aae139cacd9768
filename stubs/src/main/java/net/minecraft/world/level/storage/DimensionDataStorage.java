// Stand-in for Minecraft's DimensionDataStorage (host not served): saved data by name, written to the world's store on save.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> disk;

    /** The disk map stands for the world folder; it outlives a server so a later server reads it back. */
    public DimensionDataStorage(Map<String, CompoundTag> disk) {
        this.disk = disk;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> {
            CompoundTag saved = disk.get(name);
            return saved != null ? factory.deserializer().apply(saved.getCompound("data").copy(), RegistryAccess.BUILT_IN) : factory.constructor().get();
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", data.save(new CompoundTag(), RegistryAccess.BUILT_IN));
                disk.put(name, file);
                data.setDirty(false);
            }
        });
    }
}
