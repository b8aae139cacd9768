package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.world.block.entity.ConfigEditorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Edits the config of one chosen item. Its menu has no slots, so the item is chosen by using the
 * block while holding it. It keeps no items, so nothing drops.
 */
public class ConfigEditorBlock extends AbstractMachineBlock {
    public ConfigEditorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConfigEditorBlockEntity(pos, state);
    }

    /**
     * With an item in hand, the server selects that item and then opens the menu. An empty hand
     * passes on to useWithoutItem, which only opens it.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof ConfigEditorBlockEntity blockEntity) {
            blockEntity.setSelectedItem(stack);
        }
        openMenu(level, pos, player);
        return ItemInteractionResult.CONSUME;
    }
}
