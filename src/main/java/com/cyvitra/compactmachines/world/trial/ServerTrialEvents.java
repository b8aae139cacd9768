/*
 * NeoForge event handlers that apply the trial rules inside compact worlds. At server start and
 * stop they reset the trial state, and at start they also reload the item and slow-tick rules.
 * Dimension changes and logins enter or leave the inventory guard and can clear and restore the
 * player's room. Per-tick and item events keep the inventory inside the whitelist. Block place,
 * break and right-click are gated on the CompactTrialState phase, with extra cases for the Input
 * Stat block and trial-block menus. Each decision is written to RuntimeExportLogger.
 */
package com.cyvitra.compactmachines.world.trial;

import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.world.CompactRoomScanner;
import com.cyvitra.compactmachines.world.RoomBounds;
import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerBlockEntity;
import com.cyvitra.compactmachines.world.menu.BlockMenuOpener;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ServerTrialEvents {
    private ServerTrialEvents() {
    }

    /**
     * The session starts first so the reload and reset log lines fall inside it. The rules are
     * reloaded before the state is reset.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        RuntimeExportLogger.startSession("server_started");
        TrialItemRules.reload();
        TrialSlowTickRules.reload();
        CompactTrialState.reset(event.getServer());
        RuntimeExportLogger.log("SERVER", "started");
    }

    /**
     * Logs the stop before the reset and before the session closes, so both lines are recorded in
     * the session.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RuntimeExportLogger.log("SERVER", "stopped");
        CompactTrialState.reset(null);
        RuntimeExportLogger.stopSession("server_stopped");
    }

    /**
     * Advances the shared producer clock once per server tick, after the tick's other work.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        TemplateProducerBlockEntity.tickProducerClock();
    }

    /**
     * Requires a server player in a server level. The guard calls depend only on the from and to
     * dimensions; the room cleanup further below also requires the current level to be compact.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        RuntimeExportLogger.log("DIMENSION", "player=" + RuntimeExportLogger.describePlayer(player)
                + " from=" + event.getFrom().location()
                + " to=" + event.getTo().location()
                + " pos=" + RuntimeExportLogger.describePos(player.blockPosition()));
        boolean wasCompact = CompactRoomScanner.isCompactWorld(event.getFrom());
        boolean isCompact = CompactRoomScanner.isCompactWorld(event.getTo());
        // Entering takes priority. Going from one compact world to another calls only
        // enterCompactRoom, and moving between two non-compact worlds calls neither method.
        if (isCompact) {
            TrialInventoryGuard.enterCompactRoom(player);
        } else if(wasCompact) {
            TrialInventoryGuard.leaveCompactRoom(player);
        }

        if (!CompactRoomScanner.isCompactWorld(level)) {
            return;
        }
        // Skips cleanup when the from and to locations are equal, so only a real change of
        // dimension clears a room.
        if (event.getFrom().location().equals(event.getTo().location())) {
            return;
        }

        // The room is looked up at the player's new block position. If no room contains it,
        // nothing is cleared. Otherwise the room's inventories are emptied first and the room is
        // then put back into building.
        CompactRoomScanner.findRoomBounds(level, event.getEntity().blockPosition())
                .ifPresent(bounds -> {
                    int cleared = TrialInventoryCleaner.clearRoom(level, bounds);
                    RuntimeExportLogger.log("CLEANUP", "dimension_change_clear player=" + RuntimeExportLogger.describePlayer(player)
                            + " bounds=" + RuntimeExportLogger.describeBounds(bounds) + " cleared=" + cleared);
                    InputStatBlockEntity.restoreRoomToBuilding(level, bounds, "dimension_change_enter");
                });
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RuntimeExportLogger.log("PLAYER", "login player=" + RuntimeExportLogger.describePlayer(player)
                + " dimension=" + RuntimeExportLogger.describeLevel(player.level())
                + " pos=" + RuntimeExportLogger.describePos(player.blockPosition()));
        // In a compact world the guard is entered and the room at the login position is restored.
        // Anywhere else leaveCompactRoom runs, even if the player never entered.
        if (CompactRoomScanner.isCompactWorld(player.level())) {
            TrialInventoryGuard.enterCompactRoom(player);
            CompactRoomScanner.findRoomBounds((ServerLevel) player.level(), player.blockPosition())
                    .ifPresent(bounds -> InputStatBlockEntity.restoreRoomToBuilding((ServerLevel) player.level(), bounds, "player_login"));
        } else {
            TrialInventoryGuard.leaveCompactRoom(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Reapplies the inventory rules every player tick while in a compact world, catching items
        // gained in ways the other events don't cover.
        if (CompactRoomScanner.isCompactWorld(player.level())) {
            TrialInventoryGuard.enforceCompactRoomInventory(player);
        }
    }

    @SubscribeEvent
    public static void onItemPickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        if (!CompactRoomScanner.isCompactWorld(player.level())) {
            return;
        }
        // This event only ever denies. An allowed pickup returns without touching the event, so
        // other handlers' decisions are kept.
        if (TrialInventoryGuard.canPickup(player, event.getItemEntity())) {
            return;
        }

        event.setCanPickup(TriState.FALSE);
        RuntimeExportLogger.log("INVENTORY", "pickup_denied player=" + RuntimeExportLogger.describePlayer(player)
                + " item=" + RuntimeExportLogger.describeItem(event.getItemEntity().getItem()));
        player.displayClientMessage(Component.literal("该物品不在试炼空间白名单内。"), true);
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        if (!CompactRoomScanner.isCompactWorld(player.level())) {
            return;
        }

        ItemEntity tossed = event.getEntity();
        // Only the tossed stack is checked. A non-whitelisted toss is cancelled and the inventory
        // rules are run again on the player.
        if (TrialInventoryGuard.isAllowed(tossed.getItem())) {
            return;
        }

        event.setCanceled(true);
        RuntimeExportLogger.log("INVENTORY", "toss_denied player=" + RuntimeExportLogger.describePlayer(player)
                + " item=" + RuntimeExportLogger.describeItem(tossed.getItem()));
        TrialInventoryGuard.enforceCompactRoomInventory(player);
    }

    /**
     * Checks run in order: the whitelist for non-trial blocks placed by a server player, then
     * building inside the active room, then the Input Stat exception, and otherwise cancellation.
     * Trial blocks and non-player entities skip the whitelist but still need one of the later
     * cases. For example, while locked, placing an Input Stat in a room with none succeeds, and
     * placing a second one is denied.
     */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!isCompactLevel(event.getLevel())) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel level) {
            RuntimeExportLogger.log("BLOCK", "place_attempt player=" + RuntimeExportLogger.describeEntity(event.getEntity())
                    + " block=" + RuntimeExportLogger.describeBlockState(event.getPlacedBlock())
                    + " pos=" + RuntimeExportLogger.describePos(event.getPos())
                    + " phase=" + CompactTrialState.phase()
                    + " dimension=" + RuntimeExportLogger.describeLevel(level));
        }

        if (!isAllowedTrialBlock(event.getPlacedBlock())) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The placed block is converted to its item's default stack so it can be checked
                // against the same whitelist as the inventory.
                if (!TrialInventoryGuard.isAllowed(event.getPlacedBlock().getBlock().asItem().getDefaultInstance())) {
                    event.setCanceled(true);
                    RuntimeExportLogger.log("BLOCK", "place_denied_whitelist player=" + RuntimeExportLogger.describePlayer(player)
                            + " block=" + RuntimeExportLogger.describeBlockState(event.getPlacedBlock())
                            + " pos=" + RuntimeExportLogger.describePos(event.getPos()));
                    player.displayClientMessage(Component.literal("该物品不在试炼空间白名单内。"), true);
                    TrialInventoryGuard.enforceCompactRoomInventory(player);
                    return;
                }
            }
        }

        // Allowed only in FROZEN_BUILDING and only inside the recorded room; the no-room
        // enterBuilding therefore allows no placements here.
        if (event.getLevel() instanceof ServerLevel level && CompactTrialState.canPlayersBuild(level, event.getPos())) {
            RuntimeExportLogger.log("BLOCK", "place_allowed_build pos=" + RuntimeExportLogger.describePos(event.getPos()));
            return;
        }
        // Lets one Input Stat per room be placed in any phase, so a locked room can still receive
        // its trial block.
        if (event.getLevel() instanceof ServerLevel level
                && isInputStatBlock(event.getPlacedBlock())
                && canPlaceInputStatInLockedRoom(level, event.getPos())) {
            RuntimeExportLogger.log("BLOCK", "place_allowed_input_stat pos=" + RuntimeExportLogger.describePos(event.getPos()));
            return;
        }

        event.setCanceled(true);
        RuntimeExportLogger.log("BLOCK", "place_denied_frozen block=" + RuntimeExportLogger.describeBlockState(event.getPlacedBlock())
                + " pos=" + RuntimeExportLogger.describePos(event.getPos()));
        sendDeniedMessage(event.getEntity());
    }

    /**
     * Breaking has no whitelist step. It is allowed while building inside the active room, and an
     * Input Stat block can be broken in any phase anywhere in a compact world.
     */
    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!isCompactLevel(event.getLevel())) {
            return;
        }
        RuntimeExportLogger.log("BLOCK", "break_attempt player=" + RuntimeExportLogger.describePlayer(event.getPlayer())
                + " block=" + RuntimeExportLogger.describeBlockState(event.getState())
                + " pos=" + RuntimeExportLogger.describePos(event.getPos())
                + " phase=" + CompactTrialState.phase());

        if (event.getLevel() instanceof ServerLevel level && CompactTrialState.canPlayersBuild(level, event.getPos())) {
            RuntimeExportLogger.log("BLOCK", "break_allowed_build pos=" + RuntimeExportLogger.describePos(event.getPos()));
            return;
        }
        if (isInputStatBlock(event.getState())) {
            RuntimeExportLogger.log("BLOCK", "break_allowed_input_stat pos=" + RuntimeExportLogger.describePos(event.getPos()));
            return;
        }

        event.setCanceled(true);
        RuntimeExportLogger.log("BLOCK", "break_denied_frozen pos=" + RuntimeExportLogger.describePos(event.getPos()));
        sendDeniedMessage(event.getPlayer());
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!CompactRoomScanner.isCompactWorld(level)) {
            return;
        }

        // The held item is checked first, whatever block is clicked; a denial cancels with FAIL
        // and re-runs inventory enforcement.
        if (event.getEntity() instanceof ServerPlayer player
                && !TrialInventoryGuard.canUseHeldItem(player, event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            RuntimeExportLogger.log("INTERACT", "right_click_block_denied_item player=" + RuntimeExportLogger.describePlayer(player)
                    + " held=" + RuntimeExportLogger.describeItem(event.getItemStack())
                    + " target=" + RuntimeExportLogger.describeBlockState(level.getBlockState(event.getPos()))
                    + " pos=" + RuntimeExportLogger.describePos(event.getPos()));
            player.displayClientMessage(Component.literal("该物品不在试炼空间白名单内。"), true);
            TrialInventoryGuard.enforceCompactRoomInventory(player);
            return;
        }

        BlockState state = level.getBlockState(event.getPos());
        // Non-trial blocks and sneaking players fall through to normal interaction handling.
        if (!isAllowedTrialBlock(state)) {
            return;
        }
        if (event.getEntity().isShiftKeyDown()) {
            return;
        }
        // Only trial blocks whose block entity provides a menu are opened here. Cancelling with
        // SUCCESS stops the default interaction after the menu opens.
        if (level.getBlockEntity(event.getPos()) instanceof MenuProvider menuProvider
                && event.getEntity() instanceof ServerPlayer player) {
            RuntimeExportLogger.log("INTERACT", "open_menu player=" + RuntimeExportLogger.describePlayer(player)
                    + " block=" + RuntimeExportLogger.describeBlockState(state)
                    + " pos=" + RuntimeExportLogger.describePos(event.getPos()));
            BlockMenuOpener.open(player, menuProvider, event.getPos());
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!CompactRoomScanner.isCompactWorld(player.level())) {
            return;
        }

        // Applies the same held-item check as right-click-block, but for using an item in the air.
        if (TrialInventoryGuard.canUseHeldItem(player, event.getItemStack())) {
            return;
        }

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        RuntimeExportLogger.log("INTERACT", "right_click_item_denied player=" + RuntimeExportLogger.describePlayer(player)
                + " held=" + RuntimeExportLogger.describeItem(event.getItemStack()));
        player.displayClientMessage(Component.literal("该物品不在试炼空间白名单内。"), true);
        TrialInventoryGuard.enforceCompactRoomInventory(player);
    }

    /**
     * Client levels and non-compact server levels both return false, so the block handlers ignore
     * them.
     */
    private static boolean isCompactLevel(LevelAccessor level) {
        return level instanceof ServerLevel serverLevel && CompactRoomScanner.isCompactWorld(serverLevel);
    }

    /**
     * The Create-dependent blocks are compared only when Create is loaded and their registry
     * holder is non-null. The short-circuit keeps get() from being called on a null holder.
     */
    private static boolean isAllowedTrialBlock(BlockState state) {
        Block block = state.getBlock();
        return block == ModBlocks.INPUT_STAT.get()
                || block == ModBlocks.TEMPLATE_COPIER.get()
                || block == ModBlocks.TEMPLATE_DECONSTRUCTOR.get()
                || block == ModBlocks.TEMPLATE_PRODUCER.get()
                || (ModCompatFlags.CREATE_LOADED
                && ModBlocks.STRESS_TEMPLATE_PRODUCER != null
                && block == ModBlocks.STRESS_TEMPLATE_PRODUCER.get())
                || block == ModBlocks.ITEM_TEMPLATE_MANAGER.get()
                || block == ModBlocks.ITEM_INPUT_SOURCE.get()
                || block == ModBlocks.ENERGY_INPUT_SOURCE.get()
                || (ModCompatFlags.CREATE_LOADED
                && ModBlocks.TRIAL_STRESS_OUTPUT != null
                && block == ModBlocks.TRIAL_STRESS_OUTPUT.get());
    }

    private static boolean isInputStatBlock(BlockState state) {
        return state.getBlock() == ModBlocks.INPUT_STAT.get();
    }

    /**
     * Returns false when the position is in no room. Otherwise it returns true only if no other
     * Input Stat exists in that room.
     */
    private static boolean canPlaceInputStatInLockedRoom(ServerLevel level, BlockPos pos) {
        return CompactRoomScanner.findRoomBounds(level, pos)
                .map(bounds -> !hasOtherInputStat(level, bounds, pos))
                .orElse(false);
    }

    /**
     * Scans every position in the inclusive box, so the cost grows with room volume; a 16×16×16
     * room is 4096 lookups. The scan stops at the first match and skips the position being placed.
     */
    private static boolean hasOtherInputStat(ServerLevel level, RoomBounds bounds, BlockPos ignoredPos) {
        for (BlockPos pos : BlockPos.betweenClosed(bounds.min(), bounds.max())) {
            if (!pos.equals(ignoredPos) && isInputStatBlock(level.getBlockState(pos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-player entities get no message.
     */
    private static void sendDeniedMessage(Entity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("压缩空间已冻结，请先在试炼方块中开始建造。"), true);
        }
    }
}
