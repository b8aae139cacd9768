/*
 * Puts the input stat machine on the shared machine block: placement creates an
 * InputStatBlockEntity, use opens its menu through the base class, only the server gets serverTick
 * as a ticker, and removal asks the block entity to drop what it holds.
 */
package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runs trials and certifies templates; the server ticks the trial timer.
 */
public class InputStatBlock extends AbstractMachineBlock {
    public InputStatBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InputStatBlockEntity(pos, state);
    }

    /**
     * Only the server ticks this block entity.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A type other than the registered input stat type gets null from createTickerHelper, so
        // no ticker runs for it.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.INPUT_STAT.get(), InputStatBlockEntity::serverTick);
    }

    @Override
    protected void dropStoredItems(BlockEntity blockEntity) {
        // The pattern check skips a missing or different block entity, which then drops nothing.
        if (blockEntity instanceof InputStatBlockEntity machine) {
            machine.dropStoredItems();
        }
    }
}
