package com.cyvitra.compactmachines;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModLoader;

/**
 * Boots the mod the way the start does (once per JVM, as the host loads a mod once) and acts as a
 * player on the stand-in host: right-clicks, placing, screen clicks and reading what a screen drew.
 */
public final class TestHost {
    private static boolean booted;

    private TestHost() {
    }

    public static synchronized void boot() {
        if (!booted) {
            ModLoader.load(GggCompactMachines.class);
            booted = true;
        }
    }

    /** A started server with the local player standing at the position in the given dimension. */
    public static ServerPlayer startWithPlayer(ResourceKey<Level> dimension, BlockPos at) {
        boot();
        MinecraftServer server = new MinecraftServer();
        server.start();
        return server.getPlayerList().placeNewPlayer("Tester", server.getLevel(dimension), at.getX() + 0.5, at.getY(), at.getZ() + 0.5, true);
    }

    /** Walls of compactmachines:wall around the inclusive interior min..max. */
    public static void buildRoom(ServerLevel level, BlockPos min, BlockPos max) {
        for (BlockPos pos : BlockPos.betweenClosed(min.offset(-1, -1, -1), max.offset(1, 1, 1))) {
            boolean inside = pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
            if (!inside) {
                level.setBlockAndUpdate(pos, Blocks.COMPACT_WALL.defaultBlockState());
            }
        }
    }

    /** Right-clicks the block's top face with whatever the player holds. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos) {
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(pos, Direction.UP));
    }

    /** Puts the stack in the main hand and places it at the (empty) position. */
    public static InteractionResult place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return use(player, pos);
    }

    /** The last message shown to the player, or "" when none was. */
    public static String lastMessage(ServerPlayer player) {
        List<Component> messages = player.getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    @SuppressWarnings("unchecked")
    public static <S extends Screen> S screen(Class<S> type) {
        Screen screen = Minecraft.getInstance().screen;
        if (!type.isInstance(screen)) {
            throw new AssertionError("Open screen is " + screen + ", not a " + type.getSimpleName());
        }
        return (S) screen;
    }

    /** Ticks the client's screen, renders it and returns every text it drew, one per line. */
    public static String render(Screen screen) {
        return drawn(screen).stream().map(GuiGraphics.Text::text).collect(Collectors.joining("\n"));
    }

    /** Ticks the client's screen, renders it and returns every text it drew, with its place. */
    public static List<GuiGraphics.Text> drawn(Screen screen) {
        Minecraft.getInstance().tick();
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        return graphics.texts;
    }

    /** Fails when two texts the screen drew, each a line of the font's height, share a pixel. */
    public static void assertNoTextOverlaps(Screen screen) {
        Font font = Minecraft.getInstance().font;
        List<GuiGraphics.Text> texts = drawn(screen).stream().filter(text -> !text.text().isEmpty()).toList();
        for (int i = 0; i < texts.size(); i++) {
            for (GuiGraphics.Text other : texts.subList(i + 1, texts.size())) {
                GuiGraphics.Text text = texts.get(i);
                if (text.x() < other.x() + font.width(other.text()) && other.x() < text.x() + font.width(text.text())
                        && text.y() < other.y() + font.lineHeight && other.y() < text.y() + font.lineHeight) {
                    throw new AssertionError(text + " overlaps " + other);
                }
            }
        }
    }

    /** Types the text as the host does: the key's press, for keys with a code of their own, then its character. */
    public static void type(Screen screen, String text) {
        for (char c : text.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c) || c == ' ') {
                screen.keyPressed(Character.toUpperCase(c), 0, 0);
            }
            screen.charTyped(c, 0);
        }
    }

    /** Clicks the screen's button with that label, as the mouse would. */
    public static void click(Screen screen, String label) {
        for (AbstractWidget widget : screen.children()) {
            if (widget.visible && widget.getMessage().getString().equals(label)) {
                screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
                return;
            }
        }
        throw new AssertionError("No button '" + label + "' among " + screen.children().stream().map(w -> w.getMessage().getString()).toList());
    }
}
