/*
 * Decides whether a block entity's tick should be skipped in order to throttle it. Ticks are
 * skipped only for server-side block entities in a compact world that are not inside a running
 * trial's active room and whose block is on the slow-tick list. Those tick once every configured
 * factor of game ticks.
 */
package com.cyvitra.compactmachines.world.trial;

import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.world.CompactRoomScanner;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class TrialBlockEntityTickerGate {
    private TrialBlockEntityTickerGate() {
    }

    public static boolean shouldSkipTick(BlockEntity blockEntity) {
        // Missing, unplaced or client-side block entities always tick normally.
        if (blockEntity == null || !blockEntity.hasLevel() || !(blockEntity.getLevel() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!CompactRoomScanner.isCompactWorld(serverLevel)) {
            return false;
        }
        // Inside the active room during a running trial, every block ticks at full rate.
        if (CompactTrialState.isTrialRunning(serverLevel, blockEntity.getBlockPos())) {
            return false;
        }

        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
        if (!TrialSlowTickRules.isSlowTickBlock(blockId)) {
            return false;
        }

        // Outside a running trial, slow-tick blocks only tick once every `factor` game ticks.
        int factor = GggCompactMachinesConfig.slowTickFactor();
        // With factor 4, ticks run when the game time is 0, 4, 8 and so on, and are skipped on the
        // three ticks between. A factor of 1 or less never skips; floorMod keeps the remainder
        // non-negative.
        return factor > 1 && Math.floorMod(serverLevel.getGameTime(), factor) != 0L;
    }
}
