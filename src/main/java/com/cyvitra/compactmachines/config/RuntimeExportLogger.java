package com.cyvitra.compactmachines.config;

import com.cyvitra.compactmachines.world.RoomBounds;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plain-text trace of what the mod did, one line per call, under ggg_moduleworks/logs. Each
 * server run gets its own session file; lines outside a session go to runtime.log. Nothing here
 * throws: a failed write only closes the file, and a file that cannot be opened is not retried
 * until the next session.
 */
public final class RuntimeExportLogger {
    private static final String NONE = "<none>";
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private static BufferedWriter writer;
    private static Path currentFile;
    private static boolean inSession;
    private static boolean openFailed;

    private RuntimeExportLogger() {
    }

    /**
     * The writer stays open between calls, so a line costs one formatted write and a flush.
     */
    public static synchronized void log(String category, String message) {
        try {
            if (writer == null && !openFailed) {
                // Outside a session the target is runtime.log; in one, the session file is
                // reopened for appending after a failed write.
                open(inSession ? currentFile : null, true);
            }
            if (writer == null) {
                return;
            }
            writer.write(LocalDateTime.now().format(LINE_TIME));
            writer.write(" [");
            writer.write(String.valueOf(category));
            writer.write("] ");
            writer.write(String.valueOf(message));
            writer.newLine();
            writer.flush();
        } catch (RuntimeException | IOException exception) {
            close();
        }
    }

    /**
     * Ends any open session first, then starts a new file named after the current time.
     */
    public static synchronized void startSession(String reason) {
        try {
            if (inSession) {
                stopSession("restarted");
            }
            close();
            openFailed = false;
            inSession = true;
            String stem = "session-" + LocalDateTime.now().format(FILE_TIME);
            currentFile = ModConfigPaths.logDirectory().resolve(stem + ".log");
            // Two sessions started within one millisecond still get separate files.
            for (int index = 1; Files.exists(currentFile); index++) {
                currentFile = ModConfigPaths.logDirectory().resolve(stem + "-" + index + ".log");
            }
            open(currentFile, false);
        } catch (RuntimeException exception) {
            openFailed = true;
        }
        log("SESSION", "start reason=" + reason);
    }

    public static synchronized void stopSession(String reason) {
        if (!inSession) {
            return;
        }
        log("SESSION", "stop reason=" + reason);
        close();
        inSession = false;
        currentFile = null;
        // Lines after the session go back to runtime.log, which may be opened again.
        openFailed = false;
    }

    public static String describePos(BlockPos pos) {
        if (pos == null) {
            return NONE;
        }
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    public static String describePlayer(Player player) {
        return describeEntity(player);
    }

    public static String describeEntity(Entity entity) {
        if (entity == null) {
            return NONE;
        }
        try {
            return entity.getName().getString() + "(" + entity.getUUID() + ")";
        } catch (RuntimeException exception) {
            return String.valueOf(entity);
        }
    }

    /**
     * Gives the item id and count, e.g. "minecraft:stone x3"; an empty stack is "<empty>".
     */
    public static String describeItem(ItemStack stack) {
        if (stack == null) {
            return NONE;
        }
        if (stack.isEmpty()) {
            return "<empty>";
        }
        try {
            return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
        } catch (RuntimeException exception) {
            return String.valueOf(stack);
        }
    }

    public static String describeBounds(RoomBounds bounds) {
        if (bounds == null) {
            return NONE;
        }
        return describePos(bounds.min()) + ".." + describePos(bounds.max());
    }

    public static String describeLevel(Level level) {
        if (level == null) {
            return NONE;
        }
        try {
            return level.dimension().location().toString();
        } catch (RuntimeException exception) {
            return String.valueOf(level);
        }
    }

    public static String describeBlockState(BlockState state) {
        if (state == null) {
            return NONE;
        }
        try {
            return String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        } catch (RuntimeException exception) {
            return String.valueOf(state);
        }
    }

    private static Path defaultFile() {
        return ModConfigPaths.logDirectory().resolve("runtime.log");
    }

    private static void open(Path file, boolean append) {
        try {
            Path target = file != null ? file : defaultFile();
            Files.createDirectories(target.getParent());
            writer = append
                    ? Files.newBufferedWriter(target, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                    : Files.newBufferedWriter(target);
        } catch (RuntimeException | IOException exception) {
            writer = null;
            openFailed = true;
        }
    }

    private static void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // The file is dropped either way.
            }
        }
        writer = null;
    }
}
