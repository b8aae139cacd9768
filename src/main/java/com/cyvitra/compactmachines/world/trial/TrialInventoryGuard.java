/*
 * Takes items that fail the space rule out of a player's main, armor and offhand slots and keeps
 * them per player in saved data on the overworld, then hands them back when the player leaves.
 * Entering and enforcing both stash, and leaving restores; each reports item totals (not stack
 * counts) to the log and, when non-zero, on the action bar. Stashed items sit in GuardData, keyed
 * by player UUID, and are marked dirty on every change so they survive restarts. Pickup and
 * held-item checks apply the same rule as stashing.
 */
package com.cyvitra.compactmachines.world.trial;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class TrialInventoryGuard {
    /**
     * Key of the saved data in overworld storage; changing it leaves any stash saved under the old
     * key unread.
     */
    private final static String DATA_NAME = "ggg_moduleworks_trial_inventory_guard";

    private TrialInventoryGuard() {
    }

    /**
     * Empty stacks always pass, so empty slots are never stashed and an empty hand is always
     * usable.
     */
    public static boolean isAllowed(ItemStack stack) {
        return stack.isEmpty() || TrialItemRules.canUseInSpace(stack);
    }

    public static void enterCompactRoom(ServerPlayer player) {
        int stored = stashDisallowedInventory(player);
        RuntimeExportLogger.log(
                "INVENTORY",
                "enter_compact player=" + RuntimeExportLogger.describePlayer(player)
                        + " stashed=" + stored
        );
        if (stored > 0) {
            player.displayClientMessage(Component.literal("已暂存 " + stored + " 个非白名单物品，离开压缩空间后返还。"), true);
        }
    }

    /**
     * The stash is removed from saved data before any item is put back.
     */
    public static void leaveCompactRoom(ServerPlayer player) {
        int restored = restore(player);
        RuntimeExportLogger.log(
                "INVENTORY",
                "leave_compact player=" + RuntimeExportLogger.describePlayer(player)
                        + " restored=" + restored
        );
        if (restored > 0) {
            player.displayClientMessage(Component.literal("已返还 " + restored + " 个暂存物品。"), true);
        }
    }

    /**
     * Same stashing as entering, with its own log tag and message, so it can be run repeatedly
     * while the player is inside.
     */
    public static void enforceCompactRoomInventory(ServerPlayer player) {
        int stored = stashDisallowedInventory(player);
        RuntimeExportLogger.log(
                "INVENTORY",
                "enforce_compact player=" + RuntimeExportLogger.describePlayer(player)
                        + " stashed=" + stored
        );
        if (stored > 0) {
            player.displayClientMessage(Component.literal("非白名单物品不能带入试炼空间，已暂存。"), true);
        }
    }

    /**
     * The result depends only on the item entity's stack.
     */
    public static boolean canPickup(ServerPlayer player, ItemEntity itemEntity) {
        return isAllowed(itemEntity.getItem());
    }

    public static boolean canUseHeldItem(ServerPlayer player, ItemStack stack) {
        return isAllowed(stack);
    }

    /**
     * Scans main, armor and offhand slots in that order and syncs the client only if something was
     * moved.
     */
    private static int stashDisallowedInventory(ServerPlayer player) {
        GuardData data = data(player.server);
        int stored = 0;
        stored += stashDisallowedFrom(player, data, player.getInventory().items);
        stored += stashDisallowedFrom(player, data, player.getInventory().armor);
        stored += stashDisallowedFrom(player, data, player.getInventory().offhand);
        if (stored > 0) {
            syncInventory(player);
        }
        return stored;
    }

    /**
     * Each disallowed stack is copied into the stash before its slot is emptied, one list entry
     * per slot. Two disallowed slots of 16 and 3 add two entries and return 19.
     */
    private static int stashDisallowedFrom(ServerPlayer player, GuardData data, NonNullList<ItemStack> stacks) {
        int stored = 0;
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (!stack.isEmpty() && !isAllowed(stack)) {
                data.stash(player.getUUID(), stack.copy(), player.registryAccess());
                stored += stack.getCount();
                stacks.set(i, ItemStack.EMPTY);
            }
        }
        return stored;
    }

    /**
     * Entries that parse to an empty stack are skipped and not counted; the client is synced once
     * after all placements.
     */
    private static int restore(ServerPlayer player) {
        ListTag stored = data(player.server).take(player.getUUID());
        if (stored.isEmpty()) {
            return 0;
        }

        Inventory inventory = player.getInventory();
        int restored = 0;
        for (int i = 0; i < stored.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), stored.getCompound(i));
            if (!stack.isEmpty()) {
                restored += stack.getCount();
                inventory.placeItemBackInInventory(stack, true);
            }
        }
        syncInventory(player);
        return restored;
    }

    /**
     * Broadcasting on both the player's own menu and the open container menu lets the client see
     * the slot changes whether or not another screen is open.
     */
    private static void syncInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Creates an empty GuardData the first time, and throws if the overworld cannot be found.
     */
    private static GuardData data(MinecraftServer server) {
        ServerLevel level = overworld(server);
        if (level == null) {
            throw new IllegalStateException("Cannot access overworld data storage for trial inventory guard");
        }
        return level.getDataStorage().computeIfAbsent(
                GuardData.FACTORY,
                DATA_NAME
        );
    }

    /**
     * Tries overworld() first and then getLevel(Level.OVERWORLD), both by reflection; it returns
     * null if both fail or the result is not a ServerLevel.
     */
    private static ServerLevel overworld(MinecraftServer server) {
        try {
            Object level = server.getClass().getMethod("overworld").invoke(server);
            return level instanceof ServerLevel serverLevel ? serverLevel : null;
        } catch (ReflectiveOperationException ignored) {
            try {
                Object level = server.getClass().getMethod("getLevel", ResourceKey.class).invoke(server, Level.OVERWORLD);
                return level instanceof ServerLevel serverLevel ? serverLevel : null;
            } catch (ReflectiveOperationException ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Maps each player UUID to the list of saved item compounds in stash order; repeated stashing
     * appends to that list.
     */
    public static final class GuardData extends SavedData {
        private final static String PLAYERS_KEY = "Players";
        private final Map<UUID, ListTag> storedItems = new HashMap<>();

        /**
         * New data uses the empty constructor, saved data goes through load, and no data-fixer
         * type is given.
         */
        private static final SavedData.Factory<GuardData> FACTORY = new SavedData.Factory<>(
                GuardData::new,
                GuardData::load,
                null
        );

        /**
         * Entries without a Player UUID are skipped; if a UUID appears twice, the later entry
         * replaces the earlier one.
         */
        private static GuardData load(CompoundTag tag, HolderLookup.Provider provider) {
            GuardData data = new GuardData();
            ListTag players = tag.getList(PLAYERS_KEY, Tag.TAG_COMPOUND);
            for (int i = 0; i < players.size(); i++) {
                CompoundTag playerTag = players.getCompound(i);
                if (!playerTag.hasUUID("Player")) {
                    continue;
                }
                data.storedItems.put(playerTag.getUUID("Player"), playerTag.getList("Items", Tag.TAG_COMPOUND));
            }
            return data;
        }

        private void stash(UUID playerId, ItemStack stack, HolderLookup.Provider provider) {
            storedItems.computeIfAbsent(playerId, ignored -> new ListTag()).add((CompoundTag) stack.save(provider));
            setDirty();
        }

        /**
         * Returns a fresh empty list and leaves the data clean when the player has nothing stored.
         */
        private ListTag take(UUID playerId) {
            ListTag tag = storedItems.remove(playerId);
            if (tag == null) {
                return new ListTag();
            }
            setDirty();
            return tag;
        }

        /**
         * Players with empty lists are left out, and each list is copied so the written tag does
         * not share the live list.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag players = new ListTag();
            storedItems.forEach((playerId, items) -> {
                if (items.isEmpty()) {
                    return;
                }
                CompoundTag playerTag = new CompoundTag();
                playerTag.putUUID("Player", playerId);
                playerTag.put("Items", items.copy());
                players.add(playerTag);
            });
            tag.put(PLAYERS_KEY, players);
            return tag;
        }
    }
}
