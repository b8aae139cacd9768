/*
 * Opens a menu for a server player and writes the block position into the open request, so the
 * client-side menu can read it back from its buffer.
 */
package com.cyvitra.compactmachines.world.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public final class BlockMenuOpener {
    private BlockMenuOpener() {
    }

    public static void open(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        player.openMenu(provider, pos);
    }
}
