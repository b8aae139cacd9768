// Stand-in for Create's DirectionalKineticBlock (host not served): a kinetic block facing any of the
// six directions, set on placement to face the placer.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class DirectionalKineticBlock extends KineticBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public DirectionalKineticBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The host's players have no pitch, so the nearest looking direction is the horizontal one.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
