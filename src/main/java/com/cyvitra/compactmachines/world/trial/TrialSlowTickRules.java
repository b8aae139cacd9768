/*
 * Static front that defers to ConfigDebugService for whether a block id is a slow-tick block and
 * for reloading the rules that answer it.
 */
package com.cyvitra.compactmachines.world.trial;

import com.cyvitra.compactmachines.config.ConfigDebugService;

import net.minecraft.resources.ResourceLocation;

public final class TrialSlowTickRules {
    private TrialSlowTickRules() {
    }

    public static boolean isSlowTickBlock(ResourceLocation id) {
        return ConfigDebugService.isSlowTickBlock(id);
    }

    public static void reload() {
        ConfigDebugService.reloadRuntimeRules();
    }
}
