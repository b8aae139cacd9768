/*
 * Gives the template copier its block entity and leaves use to the base class, which opens that
 * entity's menu; it declares no ticker, and removal hands dropping to the block entity.
 */
package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.world.block.entity.TemplateCopierBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Copies certified templates. Its slots drop when the block goes.
 */
public class TemplateCopierBlock extends AbstractMachineBlock {
    public TemplateCopierBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TemplateCopierBlockEntity(pos, state);
    }

    @Override
    protected void dropStoredItems(BlockEntity blockEntity) {
        // A missing or different block entity at the position fails the check, so nothing drops.
        if (blockEntity instanceof TemplateCopierBlockEntity machine) {
            machine.dropStoredItems();
        }
    }
}
