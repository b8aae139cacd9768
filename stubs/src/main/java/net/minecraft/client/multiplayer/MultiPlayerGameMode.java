// Stand-in for Minecraft's MultiPlayerGameMode (host not served): menu clicks go straight to the server player's open menu, as their packets would.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    /** The player on the server side of this JVM, set by the host. */
    public ServerPlayer serverPlayer;

    public MultiPlayerGameMode(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = openMenu(containerId);
        if (menu != null) {
            menu.clickMenuButton(serverPlayer, buttonId);
            menu.broadcastChanges();
        }
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = openMenu(containerId);
        if (menu != null) {
            menu.clicked(slotId, mouseButton, clickType, serverPlayer);
            menu.broadcastChanges();
        }
    }

    /** The server's open menu when its id is the one the client names, else null (a stale click). */
    private AbstractContainerMenu openMenu(int containerId) {
        if (serverPlayer == null || serverPlayer.containerMenu == null || serverPlayer.containerMenu.containerId != containerId) {
            return null;
        }
        return serverPlayer.containerMenu;
    }
}
