// Stand-in for Minecraft's MenuScreens (host not served): the screen constructor per menu type, and the host's building of a menu's screen.
package net.minecraft.client.gui.screens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    /** Filled by the host from RegisterMenuScreensEvent's map after posting it. */
    public static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();

    private MenuScreens() {
    }

    /**
     * Host part: the screen for a client menu, built by the constructor registered for its type;
     * null when none is. The caller shows it with Minecraft.setScreen.
     */
    @SuppressWarnings("unchecked")
    public static Screen create(MenuType<?> type, AbstractContainerMenu menu, Inventory inventory, Component title) {
        ScreenConstructor<AbstractContainerMenu, ?> constructor = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(type);
        return constructor == null ? null : constructor.create(menu, inventory, title);
    }

    /** Host part for a menu opened without extra data: the registered constructor opens it from the packet. */
    @SuppressWarnings("unchecked")
    public static void create(MenuType<?> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<AbstractContainerMenu, ?> constructor = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(type);
        if (constructor != null) {
            constructor.fromPacket(title, (MenuType<AbstractContainerMenu>) type, minecraft, containerId);
        }
    }

    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        /** Builds the client menu and its screen, makes the menu the player's and shows the screen. */
        default void fromPacket(Component title, MenuType<M> type, Minecraft minecraft, int containerId) {
            U screen = create(type.create(containerId, minecraft.player.getInventory()), minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = ((AbstractContainerScreen<?>) screen).getMenu();
            minecraft.setScreen(screen);
        }

        U create(M menu, Inventory inventory, Component title);
    }
}
