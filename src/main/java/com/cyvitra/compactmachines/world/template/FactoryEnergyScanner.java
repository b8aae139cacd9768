/*
 * Walks every position in the inclusive bounds, y then z then x, and adds getOutputPerTick of each
 * energy input source block entity found, giving the room's total energy per tick.
 */
package com.cyvitra.compactmachines.world.template;

import com.cyvitra.compactmachines.world.RoomBounds;
import com.cyvitra.compactmachines.world.block.entity.EnergyInputSourceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Sums the energy the room's energy input sources offer each tick.
 */
public final class FactoryEnergyScanner {
    private FactoryEnergyScanner() {
    }

    public static int scan(Level level, RoomBounds bounds) {
        // Starts at zero, so a room with no sources, or bounds whose min exceeds max on any axis
        // so that no loop runs, yields 0.
        int energyPerTick = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
            for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                // One cursor is reused for every position; bounds from (0,0,0) to (2,2,2) check 27
                // positions.
                for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                    cursor.set(x, y, z);
                    if (level.getBlockEntity(cursor) instanceof EnergyInputSourceBlockEntity source) {
                        energyPerTick += source.getOutputPerTick();
                    }
                }
            }
        }
        return energyPerTick;
    }
}
