// Stand-in for Minecraft's StandingAndWallBlockItem (host not served): only its kind is read.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    public StandingAndWallBlockItem(Block block, Properties properties) {
        super(block, properties);
    }
}
