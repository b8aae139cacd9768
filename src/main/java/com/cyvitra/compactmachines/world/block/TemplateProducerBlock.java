package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Produces a template's output. FACING is the output side, which the block entity pushes into and
 * takes no inputs from.
 */
public class TemplateProducerBlock extends AbstractMachineBlock {
    /**
     * The same property as HorizontalDirectionalBlock.FACING, so code that only knows the vanilla
     * property reads the same side.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public TemplateProducerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * The output faces the placing player.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TemplateProducerBlockEntity(pos, state);
    }

    /**
     * Only the server ticks this block entity.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.TEMPLATE_PRODUCER.get(), TemplateProducerBlockEntity::serverTick);
    }

    @Override
    protected void dropStoredItems(BlockEntity blockEntity) {
        if (blockEntity instanceof TemplateProducerBlockEntity machine) {
            machine.dropStoredItems();
        }
    }
}
