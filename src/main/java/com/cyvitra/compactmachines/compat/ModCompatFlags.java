package com.cyvitra.compactmachines.compat;

import net.neoforged.fml.ModList;

/**
 * Read by the registries' static fields, so the mod list must already be known when this class
 * initializes.
 */
public final class ModCompatFlags {
    public static final boolean CREATE_LOADED = ModList.get().isLoaded("create");

    private ModCompatFlags() {
    }
}
