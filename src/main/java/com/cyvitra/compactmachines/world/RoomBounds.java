package com.cyvitra.compactmachines.world;

import net.minecraft.core.BlockPos;

/**
 * A room's interior, inclusive on every axis. The corners are taken as given: callers build it
 * from saved positions, which may still be the origin.
 */
public record RoomBounds(BlockPos min, BlockPos max) {
    public boolean contains(BlockPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }
}
