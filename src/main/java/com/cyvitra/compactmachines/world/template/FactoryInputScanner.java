package com.cyvitra.compactmachines.world.template;

import com.cyvitra.compactmachines.world.RoomBounds;
import com.cyvitra.compactmachines.world.block.entity.ItemInputSourceBlockEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Sums what the room's item input sources feed in, per minute, by item id.
 */
public final class FactoryInputScanner {
    private FactoryInputScanner() {
    }

    /**
     * Walks the bounds in the same y, z, x order as FactoryMaterialScanner. Sources without an
     * item or with no rate add nothing; two sources of the same item add up.
     */
    public static Map<ResourceLocation, Integer> scan(Level level, RoomBounds bounds) {
        Map<ResourceLocation, Integer> inputs = new LinkedHashMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
            for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                    cursor.set(x, y, z);
                    if (!(level.getBlockEntity(cursor) instanceof ItemInputSourceBlockEntity source)) {
                        continue;
                    }

                    ResourceLocation itemId = source.getInputItemId();
                    int ratePerMinute = source.getRatePerMinute();
                    if (itemId == null || ratePerMinute <= 0) {
                        continue;
                    }
                    inputs.merge(itemId, ratePerMinute, Integer::sum);
                }
            }
        }
        return inputs;
    }
}
