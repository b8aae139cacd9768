/*
 * Acts as an endless item source whose output copies the item described by the template in its
 * single slot, metered by a rate per minute. The virtual output handler works out each second's
 * quota from the rate and the game time and counts what has been taken in the current second. It
 * is exposed through getOutputHandler and also drained by the server tick, which pushes into all
 * six neighbours. Output only flows on a server level, and inside a compact world only while a
 * trial runs at this position. Rate, mode and slot changes mark the block dirty and resend the
 * full saved data to clients.
 */
package com.cyvitra.compactmachines.world.block.entity;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.CompactRoomScanner;
import com.cyvitra.compactmachines.world.menu.ItemInputSourceMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class ItemInputSourceBlockEntity extends BlockEntity implements MenuProvider {
    public static final int TEMPLATE_SLOT = 0;
    /**
     * Upper bound for the rate, 64 items per tick over a full minute; adjustRate and
     * loadAdditional both clamp the rate to 0 through this value.
     */
    private static final int MAX_RATE_PER_MINUTE = 64 * TrialTemplateData.TICKS_PER_SECOND * 60;

    /**
     * Overriding setChanged routes every slot change, including menu edits and dropStoredItems
     * emptying the slot, through setChangedAndSync so clients see the new template.
     */
    private final SimpleContainer container = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            ItemInputSourceBlockEntity.this.setChangedAndSync();
        }
    };

    /**
     * One-slot handler that makes up its output on demand rather than storing items.
     */
    private final IItemHandler outputHandler = new VirtualInputHandler();

    /**
     * The rate is stored per minute in both modes; ratePerMinuteMode only chooses how it is
     * displayed and, for adjustRate(int), how the delta is read.
     */
    private int ratePerMinute = 60;
    private boolean ratePerMinuteMode = true;
    /**
     * The second window (game time / 20) and how many items have been taken within it. They are
     * saved under the keys LastOutputTick and ExtractedThisTick.
     */
    private long lastOutputSecond = Long.MIN_VALUE;
    private int extractedThisSecond;
    private String statusMessage = "";

    public ItemInputSourceBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.ITEM_INPUT_SOURCE.get(), worldPosition, blockState);
    }

    /**
     * Ticker entry point; the only per-tick work is pushing available output into neighbours.
     */
    public static void serverTick(Level level, BlockPos worldPosition, BlockState blockState, ItemInputSourceBlockEntity entity) {
        entity.pushOutputToNeighbors();
    }

    public Container getContainer() {
        return container;
    }

    public IItemHandler getOutputHandler() {
        return outputHandler;
    }

    public int getRatePerMinute() {
        return ratePerMinute;
    }

    public boolean isRatePerMinuteMode() {
        return ratePerMinuteMode;
    }

    public String getRateDisplayText() {
        // In per-second mode the minute rate is divided by 60 and shown with two decimals, e.g. 90
        // shows 1.50; Locale.ROOT keeps the decimal separator a period.
        if (ratePerMinuteMode) {
            return ratePerMinute + "/分钟";
        }
        return String.format(java.util.Locale.ROOT, "%.2f/秒", ratePerMinute / 60.0D);
    }

    public String getRateUnitLabel() {
        return ratePerMinuteMode ? "每分钟" : "每秒";
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public ResourceLocation getInputItemId() {
        return TrialTemplateData.itemTemplateItemId(container.getItem(TEMPLATE_SLOT));
    }

    /**
     * Uses previewBatchSize, the rounded-up per-second amount, rather than the live quota, so the
     * preview does not change from second to second.
     */
    public ItemStack getPreviewOutput() {
        return TrialTemplateData.createItemTemplateOutputStack(container.getItem(TEMPLATE_SLOT), previewBatchSize());
    }

    public void adjustRate(int delta) {
        adjustRate(delta, ratePerMinuteMode);
    }

    /**
     * A per-second delta is scaled by 60 before it is added, then the sum is clamped to 0 through
     * MAX_RATE_PER_MINUTE; e.g. rate 60 with delta -2 per second gives 60 - 120 = -60, clamped to
     * 0. The unit used becomes the new display mode.
     */
    public void adjustRate(int delta, boolean perMinute) {
        int change = perMinute ? delta : delta * 60;
        this.ratePerMinute = Math.max(0, Math.min(MAX_RATE_PER_MINUTE, this.ratePerMinute + change));
        ratePerMinuteMode = perMinute;
        statusMessage = "输入速率: " + getRateDisplayText();
        RuntimeExportLogger.log("ITEM_INPUT_SOURCE", "adjust_rate pos=" + RuntimeExportLogger.describePos(worldPosition)
                + " delta=" + delta + " unit=" + (perMinute ? "per_minute" : "per_second")
                + " rate_per_minute=" + ratePerMinute
                + " template=" + RuntimeExportLogger.describeItem(container.getItem(TEMPLATE_SLOT)));
        setChangedAndSync();
    }

    public void setRateMode(boolean perMinute) {
        ratePerMinuteMode = perMinute;
        statusMessage = "输入速率: " + getRateDisplayText();
        RuntimeExportLogger.log("ITEM_INPUT_SOURCE", "set_rate_mode pos=" + RuntimeExportLogger.describePos(worldPosition)
                + " mode=" + (perMinute ? "per_minute" : "per_second")
                + " rate_per_minute=" + ratePerMinute
                + " template=" + RuntimeExportLogger.describeItem(container.getItem(TEMPLATE_SLOT)));
        setChangedAndSync();
    }

    /**
     * Server only; the template is dropped as a copy and the slot emptied, which through the
     * container override also syncs the block.
     */
    public void dropStoredItems() {
        if (level == null || level.isClientSide) {
            return;
        }

        ItemStack stack = container.getItem(TEMPLATE_SLOT);
        if (!stack.isEmpty()) {
            Block.popResource(level, worldPosition, stack.copy());
            container.setItem(TEMPLATE_SLOT, ItemStack.EMPTY);
        }
    }

    /**
     * For each direction the loop keeps offering whatever the virtual handler currently reports,
     * inserts it for real, then extracts exactly the inserted count so extractedThisSecond
     * advances and the next offer shrinks. A neighbour that accepts nothing ends that direction,
     * and an empty offer, meaning the quota is spent or output is not allowed, ends the whole
     * push.
     */
    private void pushOutputToNeighbors() {
        if (outputHandler.getStackInSlot(0).isEmpty() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        for (Direction direction : Direction.values()) {
            if (outputHandler.getStackInSlot(0).isEmpty()) {
                return;
            }

            BlockPos neighborPos = worldPosition.relative(direction);
            // The capability lookup comes first; the vanilla Container path below runs only when
            // it yields null.
            IItemHandler targetHandler = getNeighborItemHandler(serverLevel, neighborPos, direction.getOpposite());

            while (true) {
                ItemStack offered = outputHandler.getStackInSlot(0);
                if (offered.isEmpty()) {
                    break;
                }
                // Copy so offered keeps the original count for working out how many were inserted.
                ItemStack remainder = offered.copy();

                if (targetHandler != null) {
                    for (int slot = 0; slot < targetHandler.getSlots() && !remainder.isEmpty(); slot++) {
                        remainder = targetHandler.insertItem(slot, remainder, false);
                    }
                } else {
                    BlockEntity blockEntity = serverLevel.getBlockEntity(neighborPos);
                    if (blockEntity instanceof Container targetContainer) {
                        remainder = insertIntoContainer(targetContainer, remainder);
                    }
                }

                // Only the accepted amount is taken from the source, e.g. offer 5 and remainder 2
                // extracts 3.
                int inserted = offered.getCount() - remainder.getCount();
                if (inserted <= 0) {
                    break;
                }
                outputHandler.extractItem(0, inserted, false);
            }
        }
    }

    /**
     * Fills slots in index order: an empty slot receives up to the item's max stack size as a new
     * stack, and a slot holding the same item and components grows in place up to its limit.
     * Growing changes the slot's stack directly, so setChanged is called on that path. Returns
     * what did not fit; an empty return means everything was placed.
     */
    private static ItemStack insertIntoContainer(Container container, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (int i = 0; i < container.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack slot = container.getItem(i);
            if (slot.isEmpty()) {
                int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                container.setItem(i, remaining.copyWithCount(moved));
                remaining.shrink(moved);
                continue;
            }
            if (ItemStack.isSameItemSameComponents(slot, remaining) && slot.getCount() < slot.getMaxStackSize()) {
                int moved = Math.min(remaining.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                remaining.shrink(moved);
                container.setChanged();
            }
        }
        return remaining;
    }

    /**
     * Resolves the NeoForge block item-handler capability through reflection, calling
     * getCapability(BlockCapability, BlockPos, context) with the facing side as context. Any
     * reflective failure, including an exception thrown inside the invoked method, returns null,
     * so the caller falls back to the Container path.
     */
    private static IItemHandler getNeighborItemHandler(ServerLevel level, BlockPos pos, Direction side) {
        try {
            Class<?> capabilitiesClass = Class.forName("net.neoforged.neoforge.capabilities.Capabilities$ItemHandler");
            Object blockCapability = capabilitiesClass.getField("BLOCK").get(null);
            Object capabilityResult = level.getClass()
                    .getMethod("getCapability", Class.forName("net.neoforged.neoforge.capabilities.BlockCapability"), BlockPos.class, Object.class)
                    .invoke(level, blockCapability, pos, side);
            return capabilityResult instanceof IItemHandler itemHandler ? itemHandler : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * Marks the block dirty and, on the server, sends a block update so clients receive
     * getUpdateTag's full data; on the client or without a level no update is sent.
     */
    private void setChangedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.item_input_source");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ItemInputSourceMenu(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", container.createTag(registries));
        tag.putInt("RatePerMinute", ratePerMinute);
        tag.putBoolean("RatePerMinuteMode", ratePerMinuteMode);
        tag.putLong("LastOutputTick", lastOutputSecond);
        tag.putInt("ExtractedThisTick", extractedThisSecond);
        tag.putString("StatusMessage", statusMessage);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        container.fromTag(tag.getList("Items", Tag.TAG_COMPOUND), registries);
        // Older data may hold RatePerSecond, converted by multiplying by 60; with neither key the
        // default is 60 per minute. The result is then clamped the same way adjustRate clamps.
        if (tag.contains("RatePerMinute")) {
            ratePerMinute = tag.getInt("RatePerMinute");
        } else if (tag.contains("RatePerSecond")) {
            ratePerMinute = tag.getInt("RatePerSecond") * 60;
        } else {
            ratePerMinute = 60;
        }
        ratePerMinute = Math.max(0, Math.min(MAX_RATE_PER_MINUTE, ratePerMinute));
        // A missing mode key means per-minute mode.
        ratePerMinuteMode = !tag.contains("RatePerMinuteMode") || tag.getBoolean("RatePerMinuteMode");
        // A missing window restores the MIN_VALUE sentinel, so the first read after loading starts
        // a fresh count.
        lastOutputSecond = tag.contains("LastOutputTick") ? tag.getLong("LastOutputTick") : Long.MIN_VALUE;
        extractedThisSecond = tag.getInt("ExtractedThisTick");
        statusMessage = tag.getString("StatusMessage");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full saved state, including rate, mode and status, for
        // client-side display.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Never accepts insertion; getStackInSlot reports what may be taken right now, and extractItem
     * takes from the current second's quota.
     */
    private final class VirtualInputHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Empty for any slot but 0, without a level, or while output is not allowed.
            if (slot != 0 || level == null || !canOutputNow()) {
                return ItemStack.EMPTY;
            }

            // This getter is not read-only: it resets the counter when a new second has begun.
            refreshOutputSecond();
            // The remaining quota is this second's batch minus what was already taken, offered as
            // at most 64 per call.
            int availableThisSecond = Math.max(0, currentSecondBatchSize(level.getGameTime()) - extractedThisSecond);
            if (availableThisSecond <= 0) {
                return ItemStack.EMPTY;
            }

            return TrialTemplateData.createItemTemplateOutputStack(container.getItem(TEMPLATE_SLOT), Math.min(64, availableThisSecond));
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot != 0 || amount <= 0) {
                return ItemStack.EMPTY;
            }

            // Availability is recomputed through getStackInSlot, so an extraction never exceeds
            // the remaining quota or 64.
            ItemStack preview = getStackInSlot(slot);
            if (preview.isEmpty()) {
                return ItemStack.EMPTY;
            }

            int extractAmount = Math.min(amount, preview.getCount());
            ItemStack extracted = preview.copyWithCount(extractAmount);
            // A simulated extraction returns the stack without counting it.
            if (!simulate) {
                refreshOutputSecond();
                extractedThisSecond += extractAmount;
                setChanged();
            }
            return extracted;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        /**
         * A change of second window resets the extracted counter; without a level the window is
         * MIN_VALUE.
         */
        private void refreshOutputSecond() {
            long secondWindow = level == null ? Long.MIN_VALUE : secondWindow(level.getGameTime());
            if (secondWindow != lastOutputSecond) {
                lastOutputSecond = secondWindow;
                extractedThisSecond = 0;
            }
        }

        /**
         * Client levels never output; in a compact world output also needs a trial running at this
         * position.
         */
        private boolean canOutputNow() {
            if (level instanceof ServerLevel serverLevel) {
                return !CompactRoomScanner.isCompactWorld(serverLevel) || CompactTrialState.isTrialRunning(serverLevel, worldPosition);
            }
            return false;
        }
    }

    /**
     * Items per second rounded up and clamped to 1 through 64, e.g. 90 per minute gives (90 + 59)
     * / 60 = 2, and 0 per minute still gives 1.
     */
    private int previewBatchSize() {
        return Math.min(64, Math.max(1, (ratePerMinute + 59) / 60));
    }

    /**
     * Spreads the minute rate over 60 seconds by differencing cumulative totals, so the 60 batches
     * of each minute sum exactly to the rate. Example at 90 per minute: second 0 gives 90/60 - 0 =
     * 1, second 1 gives 180/60 - 1 = 2, alternating 1 and 2; at 30 per minute it gives 0 then 1,
     * so items come every other second.
     */
    private int currentSecondBatchSize(long gameTime) {
        if (ratePerMinute <= 0) {
            return 0;
        }

        long secondWindow = secondWindow(gameTime);
        // floorMod keeps the position within the minute in 0 through 59 even for a negative
        // window.
        long secondInMinute = Math.floorMod(secondWindow, 60L);
        long previousTotal = secondInMinute * ratePerMinute / 60L;
        long currentTotal = (secondInMinute + 1L) * ratePerMinute / 60L;
        long delta = currentTotal - previousTotal;
        return delta > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) delta;
    }

    private static long secondWindow(long gameTime) {
        // floorDiv rounds down, so each window covers TICKS_PER_SECOND consecutive ticks, negative
        // game times included.
        return Math.floorDiv(gameTime, TrialTemplateData.TICKS_PER_SECOND);
    }
}
