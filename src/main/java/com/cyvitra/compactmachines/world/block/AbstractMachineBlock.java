package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.world.menu.BlockMenuOpener;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * What every machine block shares: using it opens its block entity's menu, and replacing it
 * drops what the block entity holds. Subclasses add the block entity, the ticker and the drop.
 */
public abstract class AbstractMachineBlock extends Block implements EntityBlock {
    protected AbstractMachineBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return openMenu(level, pos, player);
    }

    /**
     * The block entity is still in place here; super.onRemove then removes it. A state change
     * within the same block, such as a new facing, drops nothing.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            dropStoredItems(level.getBlockEntity(pos));
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Blocks whose block entity keeps items drop them here; the default keeps nothing.
     */
    protected void dropStoredItems(BlockEntity blockEntity) {
    }

    /**
     * The client only reports success, and the server opens the menu with the block position
     * written, which every menu's buffer constructor reads back. Also used by the Create blocks,
     * which cannot extend this class.
     */
    public static InteractionResult openMenu(Level level, BlockPos pos, Player player) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof MenuProvider menuProvider) {
            BlockMenuOpener.open(serverPlayer, menuProvider, pos);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Gives the ticker only to the block entity type it was written for; the cast is safe because
     * the types were just compared.
     */
    @SuppressWarnings("unchecked")
    public static <A extends BlockEntity, E extends BlockEntity> BlockEntityTicker<A> createTickerHelper(
            BlockEntityType<A> type,
            BlockEntityType<E> expectedType,
            BlockEntityTicker<? super E> ticker
    ) {
        return expectedType == type ? (BlockEntityTicker<A>) ticker : null;
    }
}
