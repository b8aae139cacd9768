// Stand-in for Minecraft's chest (host not served): a block holding a plain 27-slot container.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This chest has no facing, chest-type or waterlogged properties, so two chests never join into a
 * double chest as they do in Minecraft.
 */
public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
            for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                popResource(level, pos, chest.getItem(slot));
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
