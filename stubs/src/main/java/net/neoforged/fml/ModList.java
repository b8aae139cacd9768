// Stand-in for FML's ModList (host not served): the loaded mods. Create's and JEI's presence are fixed per JVM
// by the system properties standin.create and standin.jei (default: loaded).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<IModInfo> mods = new ArrayList<>();

    private ModList() {
        add("minecraft", "1.21.1");
        add("neoforge", "21.1.0");
        add("compactmachines", "7.0.0");
        if (Boolean.parseBoolean(System.getProperty("standin.create", "true"))) {
            add("create", "6.0.0");
        }
        if (Boolean.parseBoolean(System.getProperty("standin.jei", "true"))) {
            add("jei", "19.0.0");
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** The host adds each mod it loads from a mods.toml. */
    public synchronized void add(String modId, String version) {
        if (!isLoaded(modId)) {
            mods.add(new IModInfo() {
                @Override
                public String getModId() {
                    return modId;
                }

                @Override
                public String getVersion() {
                    return version;
                }
            });
        }
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(mod -> mod.getModId().equals(modId));
    }

    public List<IModInfo> getMods() {
        return List.copyOf(mods);
    }

    public List<String> getModIds() {
        return mods.stream().map(IModInfo::getModId).toList();
    }
}
