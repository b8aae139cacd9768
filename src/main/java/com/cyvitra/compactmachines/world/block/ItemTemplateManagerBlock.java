/*
 * Gives the item template manager its block entity and leaves use to the base class, which opens
 * that entity's menu; it declares no ticker, and removal hands dropping to the block entity.
 */
package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.world.block.entity.ItemTemplateManagerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Certifies item templates.
 */
public class ItemTemplateManagerBlock extends AbstractMachineBlock {
    public ItemTemplateManagerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ItemTemplateManagerBlockEntity(pos, state);
    }

    @Override
    protected void dropStoredItems(BlockEntity blockEntity) {
        // Only an ItemTemplateManagerBlockEntity is asked to drop; the base onRemove calls this
        // only when the block itself is replaced.
        if (blockEntity instanceof ItemTemplateManagerBlockEntity machine) {
            machine.dropStoredItems();
        }
    }
}
