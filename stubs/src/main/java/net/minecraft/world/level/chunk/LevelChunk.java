// Stand-in for Minecraft's LevelChunk (host not served): only its bound block-entity ticker, through which the host ticks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;

public class LevelChunk {
    public static class BoundTickingBlockEntity<T extends BlockEntity> {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;

        public BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        public void tick() {
            if (!blockEntity.isRemoved() && blockEntity.hasLevel()) {
                // Ticks with the block entity's own state, without Minecraft's chunk-ticking and
                // valid-block checks.
                ticker.tick(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
            }
        }

        public boolean isRemoved() {
            return blockEntity.isRemoved();
        }
    }
}
