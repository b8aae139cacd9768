package com.cyvitra.compactmachines.compat.create;

import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.block.AbstractMachineBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Rotation source for trial rooms, like a motor: its single shaft points along FACING. Speed and
 * direction are set in its menu. It keeps no items, so nothing drops.
 */
public class TrialStressOutputBlock extends DirectionalKineticBlock implements EntityBlock {
    public TrialStressOutputBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        return face == state.getValue(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrialStressOutputBlockEntity(pos, state);
    }

    /**
     * Ticks on both sides like any kinetic block entity; the speed checks in tick() run only on
     * the server.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return AbstractMachineBlock.createTickerHelper(
                type,
                ModBlockEntities.TRIAL_STRESS_OUTPUT.get(),
                (tickLevel, pos, tickState, blockEntity) -> blockEntity.tick()
        );
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return AbstractMachineBlock.openMenu(level, pos, player);
    }
}
