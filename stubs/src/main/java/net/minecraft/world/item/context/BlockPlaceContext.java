// Stand-in for Minecraft's BlockPlaceContext (host not served): placement goes next to the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    @Override
    public BlockPos getClickedPos() {
        BlockPos clicked = super.getClickedPos();
        return getLevel().getBlockState(clicked).isAir() ? clicked : clicked.relative(getClickedFace());
    }
}
