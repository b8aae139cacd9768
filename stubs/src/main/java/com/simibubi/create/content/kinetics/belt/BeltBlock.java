// Stand-in for Create's BeltBlock (host not served): the block holding a BeltBlockEntity.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.Create;
import com.simibubi.create.content.kinetics.base.KineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a BeltBlockEntity; its axis is always X, unlike Create, where it follows the belt's
 * facing.
 */
public class BeltBlock extends KineticBlock implements EntityBlock {
    public BeltBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.X;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BeltBlockEntity(Create.BELT_BLOCK_ENTITY.get(), pos, state);
    }
}
