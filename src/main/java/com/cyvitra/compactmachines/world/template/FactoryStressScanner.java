/*
 * Measures how much Create stress load a room's machinery applies. It returns a zero result at
 * once when Create is absent; otherwise it visits every position in the inclusive bounds. Each
 * kinetic block entity with positive stress and nonzero speed adds stress times absolute
 * theoretical speed. Sources also raise the reference speed to their largest rounded absolute
 * generated speed. The coefficient divides the total by that reference. For example, one consumer
 * with stress 4 at speed 64 (256) and a source generating 128 give a coefficient of 2.
 */
package com.cyvitra.compactmachines.world.template;

import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.world.RoomBounds;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class FactoryStressScanner {
    private FactoryStressScanner() {
    }

    public static StressScanResult scan(Level level, RoomBounds bounds) {
        if (!ModCompatFlags.CREATE_LOADED) {
            return StressScanResult.EMPTY;
        }

        double actualStress = 0.0D;
        int referenceSpeed = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
            for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                    cursor.set(x, y, z);
                    // Only kinetic block entities are read; every other block, including air, is
                    // passed over.
                    if (!(level.getBlockEntity(cursor) instanceof KineticBlockEntity kineticBlockEntity)) {
                        continue;
                    }

                    float stress = kineticBlockEntity.calculateStressApplied();
                    float speed = Math.abs(kineticBlockEntity.getTheoreticalSpeed());
                    // Entities with no stress or standing still add nothing, and taking the
                    // absolute value makes reverse rotation count the same as forward.
                    if (stress > 0.0F && speed > 0.0F) {
                        actualStress += stress * speed;
                    }
                    // A source still counts toward the reference speed even when it contributes no
                    // stress itself.
                    if (kineticBlockEntity.isSource()) {
                        referenceSpeed = Math.max(referenceSpeed, Math.round(Math.abs(kineticBlockEntity.getGeneratedSpeed())));
                    }
                }
            }
        }

        // Stress per unit of the fastest source speed found in the room
        double coefficient = referenceSpeed > 0 ? actualStress / referenceSpeed : 0.0D;
        return new StressScanResult(actualStress, coefficient, referenceSpeed);
    }

    public record StressScanResult(double actualStress, double coefficient, int referenceSpeed) {
        /**
         * An all-zero result is returned when Create is not loaded, and a room with no sources
         * also ends with a zero coefficient.
         */
        public static final StressScanResult EMPTY = new StressScanResult(0.0D, 0.0D, 0);
    }
}
