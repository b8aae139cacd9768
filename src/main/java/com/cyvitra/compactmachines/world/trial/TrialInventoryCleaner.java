/*
 * Empties item storage inside a room's block bounds and, in two of its three modes, removes
 * dropped item entities there, returning how many things it changed. The three public entry points
 * differ only in the two flags they pass to one shared scan. That scan picks the whitelist for the
 * mode, skips preserved transport blocks when counting starts, and then empties Containers,
 * item-handler capabilities and Create belt inventories. It then marks each changed position and
 * sends a block update. Capabilities and belt internals are reached by reflection, so a missing
 * class, field or method just counts as nothing cleared, and every run ends with one CLEANUP log
 * line.
 */
package com.cyvitra.compactmachines.world.trial;

import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.world.RoomBounds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;

public final class TrialInventoryCleaner {
    /**
     * In counting-start mode any position whose block id is in this set is skipped before its
     * storage is touched, so items on these belts, chutes, funnels and hoppers stay where they
     * are.
     */
    private static final Set<String> PRESERVED_COUNTING_START_BLOCKS = Set.of(
            "create:belt",
            "create:chute",
            "create:smart_chute",
            "create:andesite_funnel",
            "create:brass_funnel",
            "create:andesite_belt_funnel",
            "create:brass_belt_funnel",
            "minecraft:hopper"
    );

    private TrialInventoryCleaner() {
    }

    /**
     * Uses the warmup whitelist and also discards item entities in the bounds; the result is
     * changed block positions plus discarded entities.
     */
    public static int clearRoom(ServerLevel level, RoomBounds bounds) {
        return clearRoomInternal(level, bounds, false, false);
    }

    /**
     * Uses the warmup whitelist but leaves preserved blocks and all item entities alone, so the
     * result counts block positions only.
     */
    public static int clearRoomForCountingStart(ServerLevel level, RoomBounds bounds) {
        return clearRoomInternal(level, bounds, false, true);
    }

    /**
     * Uses the strong whitelist instead of the warmup one; item entities are discarded as in the
     * plain mode.
     */
    public static int clearRoomAggressive(ServerLevel level, RoomBounds bounds) {
        return clearRoomInternal(level, bounds, true, false);
    }

    /**
     * Visits every position from min to max inclusive on all three axes, y outermost, so a 3x3x3
     * room is 27 checks; a position adds one to the count however many of its storages were
     * emptied.
     */
    private static int clearRoomInternal(ServerLevel level, RoomBounds bounds, boolean aggressive, boolean countingStart) {
        int cleared = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
            for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                    cursor.set(x, y, z);
                    var state = level.getBlockState(cursor);
                    var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    // A block with no registry key is still checked against the whitelist, under
                    // an empty id.
                    String blockId = id == null ? "" : id.toString();
                    // Exactly one whitelist applies per mode; a block missing from it is never
                    // touched.
                    if (!aggressive && !GggCompactMachinesConfig.isWarmupCleanupWhitelisted(blockId)) {
                        continue;
                    }
                    if (aggressive && !GggCompactMachinesConfig.isStrongCleanupWhitelisted(blockId)) {
                        continue;
                    }
                    if (countingStart && PRESERVED_COUNTING_START_BLOCKS.contains(blockId)) {
                        continue;
                    }

                    // The cursor is reused on the next iteration, so a fixed copy is taken before
                    // the position is handed to lookups and updates.
                    BlockPos pos = cursor.immutable();
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    boolean changed = false;
                    // A Container counts as changed even if it was already empty.
                    if (blockEntity instanceof Container container) {
                        clearContainer(container);
                        changed = true;
                    }

                    // Capabilities are drained even after a Container was cleared, so storage
                    // exposed both ways is emptied through both routes.
                    changed |= clearCapabilities(level, pos);
                    if (!countingStart || !PRESERVED_COUNTING_START_BLOCKS.contains(blockId)) {
                        changed |= clearCreateBelt(blockEntity);
                    }

                    // Only changed positions are marked for saving and get a block update with an
                    // unchanged state, so clients refresh what they show there.
                    if (changed) {
                        cleared++;
                        if (blockEntity != null) {
                            blockEntity.setChanged();
                        }
                        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
                    }
                }
            }
        }
        cleared += clearItemEntities(level, bounds, countingStart);
        RuntimeExportLogger.log(
                "CLEANUP",
                cleanupLabel(aggressive, countingStart)
                        + " dimension=" + RuntimeExportLogger.describeLevel(level)
                        + " bounds=" + RuntimeExportLogger.describeBounds(bounds)
                        + " cleared=" + cleared
        );
        return cleared;
    }

    /**
     * If both flags were set, the aggressive label wins.
     */
    private static String cleanupLabel(boolean aggressive, boolean countingStart) {
        if (aggressive) {
            return "clear_room_aggressive";
        }
        return countingStart ? "clear_room_counting_start" : "clear_room";
    }

    /**
     * The box is widened by 1.0 on each max axis because a block coordinate names the block's
     * lower corner; with min x 0 and max x 15 the box runs from 0 to 16 and covers the whole last
     * block.
     */
    private static int clearItemEntities(ServerLevel level, RoomBounds bounds, boolean countingStart) {
        if (countingStart) {
            return 0;
        }
        int cleared = 0;
        AABB area = new AABB(
                bounds.min().getX(),
                bounds.min().getY(),
                bounds.min().getZ(),
                bounds.max().getX() + 1.0,
                bounds.max().getY() + 1.0,
                bounds.max().getZ() + 1.0
        );
        // A null excluded entity means none is excluded; each ItemEntity adds one to the count
        // whatever its stack size.
        for (Entity entity : level.getEntities((Entity) null, area, candidate -> candidate instanceof ItemEntity)) {
            entity.discard();
            cleared++;
        }
        return cleared;
    }

    private static void clearContainer(Container container) {
        container.clearContent();
        container.setChanged();
    }

    /**
     * Queries all six sides and then the unsided handler; a handler shared across sides is emptied
     * on the first query, so later queries find nothing to extract. Returns true if any extraction
     * took items.
     */
    private static boolean clearCapabilities(ServerLevel level, BlockPos pos) {
        boolean changed = false;
        for (Direction side : Direction.values()) {
            var handler = getItemHandler(level, pos, side);
            if (handler != null) {
                changed |= clearItemHandler(handler);
            }
        }
        var generic = getItemHandler(level, pos, null);
        return changed | (generic != null && clearItemHandler(generic));
    }

    /**
     * Drains each non-empty slot by repeatedly extracting its current count. A slot whose handler
     * returns nothing is left as it is and does not mark a change.
     */
    private static boolean clearItemHandler(IItemHandler handler) {
        boolean changed = false;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            var stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // Capped at count + 1 calls: if each call takes at least one item, that is enough to
            // empty the slot, and the cap ends the loop when a slot never empties. For example, 64
            // items extracted 16 at a time take 4 calls out of 65 allowed.
            int attempts = stack.getCount() + 1;
            while (!handler.getStackInSlot(slot).isEmpty() && attempts-- > 0) {
                var extracted = handler.extractItem(slot, handler.getStackInSlot(slot).getCount(), false);
                if (extracted.isEmpty()) {
                    break;
                }
                changed = true;
            }
        }
        return changed;
    }

    // The capability API is looked up reflectively at runtime.
    private static IItemHandler getItemHandler(ServerLevel level, BlockPos pos, Direction side) {
        try {
            Object block = Class.forName("net.neoforged.neoforge.capabilities.Capabilities$ItemHandler").getField("BLOCK").get(null);
            Object handler = level.getClass().getMethod("getCapability", Class.forName("net.neoforged.neoforge.capabilities.BlockCapability"), BlockPos.class, Object.class)
                    .invoke(level, block, pos, side);
            return handler instanceof IItemHandler itemHandler ? itemHandler : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Only an exact runtime class-name match counts, so subclasses are ignored. The belt's
     * inventory object has its items and held collections emptied, and then clear, clearContent
     * and ejectAll are called wherever a no-argument method of that name exists. Because a call
     * counts as a change as soon as it runs, any such method existing makes this return true.
     */
    private static boolean clearCreateBelt(BlockEntity blockEntity) {
        if (blockEntity == null || !blockEntity.getClass().getName().equals("com.simibubi.create.content.kinetics.belt.BeltBlockEntity")) {
            return false;
        }
        Object inventory = readField(blockEntity, "inventory");
        if (inventory == null) {
            return false;
        }
        boolean changed = false;
        changed |= clearCollectionField(inventory, "items");
        changed |= clearCollectionField(inventory, "held");
        changed |= invokeNoArg(inventory, "clear");
        changed |= invokeNoArg(inventory, "clearContent");
        changed |= invokeNoArg(inventory, "ejectAll");
        return changed;
    }

    /**
     * Returns true only when the field holds a non-empty Collection that was cleared.
     */
    private static boolean clearCollectionField(Object owner, String fieldName) {
        Object value = readField(owner, fieldName);
        if (value instanceof Collection<?> collection && !collection.isEmpty()) {
            collection.clear();
            return true;
        }
        return false;
    }

    /**
     * Walks up the class chain so that private fields declared in superclasses are found. It
     * returns null both when no class declares the field and when the field holds null.
     */
    private static Object readField(Object owner, String fieldName) {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(owner);
            } catch (ReflectiveOperationException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Walks up the class chain for a declared no-argument method and returns true once it has been
     * invoked, whatever it did. A failed lookup, or an exception thrown by the method itself,
     * moves the search to the superclass.
     */
    private static boolean invokeNoArg(Object owner, String methodName) {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(methodName);
                if (method.getParameterCount() != 0) {
                    return false;
                }
                method.setAccessible(true);
                method.invoke(owner);
                return true;
            } catch (ReflectiveOperationException ignored) {
                type = type.getSuperclass();
            }
        }
        return false;
    }
}
