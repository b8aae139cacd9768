// Stand-in for Minecraft's client (host not served): the one client of this JVM, its player, level, game mode and open screen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    /** The GUI-scaled window every screen is laid out in; the largest panel (276x284) fits. */
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 300;

    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public Player player;
    public Level level;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    /** Host part: the client joins a world, its clicks going to the server's player. */
    public void join(Player player, Level level, ServerPlayer serverPlayer) {
        setScreen(null);
        this.player = player;
        this.level = level;
        this.gameMode = serverPlayer == null ? null : new MultiPlayerGameMode(serverPlayer);
    }

    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        this.screen = newScreen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        if (newScreen != null) {
            newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Host part: one client tick, which ticks the open screen. */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }
}
