/*
 * Puts the item input source on the shared machine block: placement creates an
 * ItemInputSourceBlockEntity, use opens its menu through the base class, only the server gets
 * serverTick as a ticker, and removal asks the block entity to drop its stored items.
 */
package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.block.entity.ItemInputSourceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Feeds a template's item into neighbouring inventories at a set rate.
 */
public class ItemInputSourceBlock extends AbstractMachineBlock {
    public ItemInputSourceBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ItemInputSourceBlockEntity(pos, state);
    }

    /**
     * Only the server ticks this block entity.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the registered item input source type receives serverTick; createTickerHelper
        // returns null for every other type, so nothing ticks for it.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.ITEM_INPUT_SOURCE.get(), ItemInputSourceBlockEntity::serverTick);
    }

    @Override
    protected void dropStoredItems(BlockEntity blockEntity) {
        // A missing or different block entity fails the pattern check and drops nothing.
        if (blockEntity instanceof ItemInputSourceBlockEntity machine) {
            machine.dropStoredItems();
        }
    }
}
