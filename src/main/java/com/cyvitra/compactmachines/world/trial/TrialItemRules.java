/*
 * Static front for item rules that passes every call straight to ConfigDebugService: whether a
 * stack may be used in the space, whether it may be simulated, and reloading the rules.
 */
package com.cyvitra.compactmachines.world.trial;

import com.cyvitra.compactmachines.config.ConfigDebugService;

import net.minecraft.world.item.ItemStack;

public final class TrialItemRules {
    private TrialItemRules() {
    }

    public static boolean canUseInSpace(ItemStack stack) {
        return ConfigDebugService.canUseInSpace(stack);
    }

    public static boolean canSimulate(ItemStack stack) {
        return ConfigDebugService.canSimulate(stack);
    }

    public static void reload() {
        ConfigDebugService.reloadRuntimeRules();
    }
}
