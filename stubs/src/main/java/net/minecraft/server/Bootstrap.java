// Stand-in for Minecraft's Bootstrap (host not served): fills the registries with the vanilla blocks, items
// and block entity types, in that order, before any mod registers.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        Blocks.AIR.hashCode();
        Items.AIR.hashCode();
        BlockEntityType.CHEST.hashCode();
    }
}
