/*
 * Walks every position in the inclusive bounds on the server level, y then z then x, calls
 * onTrialStateChanged on each TrialStateAwareBlockEntity there, and then writes one log line with
 * the reason, the bounds and how many block entities it reached.
 */
package com.cyvitra.compactmachines.world.trial;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.world.RoomBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Tells the room's trial-aware block entities that the phase changed, since they do not poll it.
 */
public final class TrialStateBlockEntityRefresher {
    private TrialStateBlockEntityRefresher() {
    }

    /**
     * The reason only goes into the log line; it does not change which block entities are
     * refreshed.
     */
    public static void refreshRoom(ServerLevel level, RoomBounds bounds, String reason) {
        int refreshed = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
            for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                    cursor.set(x, y, z);
                    if (level.getBlockEntity(cursor) instanceof TrialStateAwareBlockEntity blockEntity) {
                        blockEntity.onTrialStateChanged();
                        // Counts only block entities that were told, so a room with none logs
                        // refreshed=0.
                        refreshed++;
                    }
                }
            }
        }
        RuntimeExportLogger.log("TRIAL_STATE", "refresh_room reason=" + reason
                + " bounds=" + RuntimeExportLogger.describeBounds(bounds)
                + " refreshed=" + refreshed);
    }
}
