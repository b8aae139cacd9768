/*
 * Gives the template deconstructor its block entity and leaves use to the base class, which opens
 * that entity's menu; it declares no ticker, and removal hands dropping to the block entity.
 */
package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.world.block.entity.TemplateDeconstructorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns a deployable template back into its materials.
 */
public class TemplateDeconstructorBlock extends AbstractMachineBlock {
    public TemplateDeconstructorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TemplateDeconstructorBlockEntity(pos, state);
    }

    @Override
    protected void dropStoredItems(BlockEntity blockEntity) {
        // Only a TemplateDeconstructorBlockEntity is asked to drop; a missing or different one
        // drops nothing.
        if (blockEntity instanceof TemplateDeconstructorBlockEntity machine) {
            machine.dropStoredItems();
        }
    }
}
