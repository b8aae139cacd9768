/*
 * Create kinetic block that hosts a StressTemplateProducerBlockEntity. It tells Create's network
 * which axis it turns on and which faces take a shaft, creates and ticks its block entity, and
 * opens that entity's menu on an empty-handed click. When it is replaced by a different block, it
 * has the entity drop its stored items. The rotation axis follows HORIZONTAL_FACING, so turning
 * the block also turns its shaft.
 */
package com.cyvitra.compactmachines.compat.create;

import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.block.AbstractMachineBlock;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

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
 * Kinetic template producer. HORIZONTAL_FACING is the output side; the shaft enters from the
 * opposite face, so the output face and the two other sides stay free for inventories.
 */
public class StressTemplateProducerBlock extends HorizontalKineticBlock implements EntityBlock {
    public StressTemplateProducerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The axis comes from the facing, so the block turns on the line between its output face
        // and its shaft face.
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Only the face opposite the output passes both checks. For example, facing north gives
        // the Z axis: north is rejected as the facing, south is accepted, and east and west fail
        // the axis test.
        return face.getAxis() == getRotationAxis(state) && face != state.getValue(HORIZONTAL_FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StressTemplateProducerBlockEntity(pos, state);
    }

    /**
     * Ticks on both sides like any kinetic block entity; tick() itself returns early on clients.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return AbstractMachineBlock.createTickerHelper(
                type,
                ModBlockEntities.STRESS_TEMPLATE_PRODUCER.get(),
                (tickLevel, pos, tickState, blockEntity) -> blockEntity.tick()
        );
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // An empty-handed use opens the block entity's menu through the helper shared with the
        // other machines.
        return AbstractMachineBlock.openMenu(level, pos, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change of this same block, such as a new facing, keeps the block entity and its
        // items. Only a change to another block drops them.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof StressTemplateProducerBlockEntity blockEntity) {
            blockEntity.dropStoredItems();
        }
        // The drop must happen first, because super removes the block entity once the block itself
        // changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
