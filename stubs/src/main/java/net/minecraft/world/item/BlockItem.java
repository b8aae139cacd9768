// Stand-in for Minecraft's BlockItem (host not served): places its block where the player clicks.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** The host's placement: the block is set, the place event posted, and a cancelled event takes the block back. */
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = block.getStateForPlacement(context);
        // Only air at the clicked position is accepted here, and placement sounds and game events
        // are left out; the host also places into replaceable blocks.
        if (state == null || !level.getBlockState(pos).isAir()) {
            return InteractionResult.FAIL;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        BlockState previous = level.getBlockState(pos);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        BlockEvent.EntityPlaceEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, context.getPlayer()));
        if (event.isCanceled()) {
            level.setBlock(pos, previous, Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        block.setPlacedBy(level, pos, state, context.getPlayer(), context.getItemInHand());
        if (context.getPlayer() == null || !context.getPlayer().isCreative()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
