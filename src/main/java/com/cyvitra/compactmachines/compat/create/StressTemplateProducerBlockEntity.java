/*
 * Runs a kinetic, template-driven item producer: the item in the one-slot template container
 * decides the output rate, stress load, energy buffer size and per-minute input costs. Output is
 * never stored; VirtualOutputHandler computes on each read how many items the current
 * producer-clock tick still allows and the bank can pay for. Items are paid for only when they are
 * extracted: inputs come from adjacent horizontal storages (excluding the output side), energy
 * from the internal buffer. Every server tick first re-reports stress to the kinetic network, then
 * pushes available output into the block in front. Debt remainders carry fractional costs between
 * extractions and are reset whenever the template changes.
 */
package com.cyvitra.compactmachines.compat.create;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.CompactRoomScanner;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerAccess;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerBlockEntity;
import com.cyvitra.compactmachines.world.item.AdjacentItemStorage;
import com.cyvitra.compactmachines.world.menu.TemplateProducerMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;
import com.cyvitra.compactmachines.world.trial.TrialStateAwareBlockEntity;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Acts as a kinetic stress consumer, a menu provider and a template-producer view for the shared
 * menu, and reacts to trial-state changes.
 */
public class StressTemplateProducerBlockEntity extends KineticBlockEntity
    implements MenuProvider, TemplateProducerAccess, TrialStateAwareBlockEntity {
    private static final String STATUS_RUNNING = "running";
    private static final String STATUS_MISSING_INPUTS = "missing_inputs";
    private static final String STATUS_LOW_POWER = "low_power";
    private static final String STATUS_LOW_STRESS = "low_stress";
    private static final String STATUS_CANNOT_OUTPUT = "cannot_output";

    /**
     * Any template change invalidates the cost bookkeeping tied to the old template: input debts
     * are dropped and energy debt returns to -1, so the next payment restarts with round-up
     * rounding.
     */
    private final SimpleContainer templateContainer = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            inputDebtRemainders.clear();
            energyDebtRemainder = -1L;
            // The new template may have a smaller buffer, so stored energy is clamped down rather
            // than kept above the new capacity.
            storedEnergy = Math.min(storedEnergy, getEnergyCapacity());
            // Forced because the stress requirement depends on the template and must reach the
            // network even if the cached values happen to match.
            refreshStressConsumption(true);
            setChangedAndSync();
        }
    };
    private final IItemHandler outputHandler = new VirtualOutputHandler();
    private final IEnergyStorage energyStorage = new EnergyBufferStorage();
    /**
     * Per-input carry from the last committed payment, in units of one over (template output count
     * × 60) of an item; absent entries mean "start fresh with round-up".
     */
    private final Map<ResourceLocation, Long> inputDebtRemainders = new LinkedHashMap<>();
    /**
     * Producer-clock tick in which extractedThisTick was last reset; MIN_VALUE guarantees the
     * first refresh sees a new tick.
     */
    private long lastOutputTick = Long.MIN_VALUE;
    /**
     * Items already handed out during lastOutputTick, subtracted from the tick's scheduled output
     * so a tick cannot yield more than the template allows.
     */
    private int extractedThisTick;
    private int storedEnergy;
    /**
     * Energy carry between payments; -1 means no carry yet, which energyPaymentForOutput treats as
     * a round-up starting debt.
     */
    private long energyDebtRemainder = -1L;
    private String productionStatusMessage = "";
    private String missingInputsMessage = "";
    private boolean blockedByMissingInputs;
    /**
     * Cache of the last reported requirement and applied stress; NaN never compares equal to a
     * real value, so the first non-forced refresh always reports.
     */
    private double lastStressRequirement = Double.NaN;
    private float lastSyncedStressBase = Float.NaN;

    public StressTemplateProducerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STRESS_TEMPLATE_PRODUCER.get(), pos, state);
    }

    /**
     * Attaches no extra block-entity behaviours.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void initialize() {
        super.initialize();
        // Reports the template's stress as soon as the entity joins a network, without waiting for
        // the first tick's change check.
        refreshStressConsumption(true);
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) {
            return;
        }

        // Not forced: only reports when the requirement or applied stress differ from the cached
        // values, so steady operation costs no network updates.
        refreshStressConsumption(false);
        pushOutputForward();
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        if (level != null && !level.isClientSide) {
            // Stress impact per speed unit changes with speed, so a speed change always re-reports
            // it.
            refreshStressConsumption(true);
        }
    }

    @Override
    public float calculateStressApplied() {
        // Converts a fixed total stress requirement into the per-speed impact the network
        // multiplies back by speed. For example, a requirement of 256 at speed 64 (or -64) gives
        // 4.0, and 4.0 × 64 = 256 again.
        double required = currentStressRequirement();
        float speed = Math.abs(getTheoreticalSpeed());
        // With no requirement, or a stopped shaft, dividing would be meaningless or infinite, so
        // zero impact is applied.
        if (required <= 0.0D || speed <= 0.0F) {
            lastStressApplied = 0.0F;
            return 0.0F;
        }

        float applied = (float) (required / speed);
        lastStressApplied = applied;
        return applied;
    }

    @Override
    public Container getTemplateContainer() {
        return templateContainer;
    }

    public IItemHandler getOutputHandler() {
        return outputHandler;
    }

    public IEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    @Override
    public int getOutputPerSecond() {
        return TrialTemplateData.outputPerSecond(templateContainer.getItem(0));
    }

    @Override
    public int getOutputIntervalTicks() {
        return TrialTemplateData.outputIntervalTicks(templateContainer.getItem(0));
    }

    @Override
    public double getOutputPerMinute() {
        return TrialTemplateData.outputPerMinute(templateContainer.getItem(0));
    }

    @Override
    public double getOutputPer20Ticks() {
        return TrialTemplateData.outputPer20Ticks(templateContainer.getItem(0));
    }

    @Override
    public ItemStack getPreviewOutput() {
        return TrialTemplateData.createOutputStack(templateContainer.getItem(0), 1);
    }

    @Override
    public String getProductionStatusMessage() {
        return productionStatusMessage;
    }

    @Override
    public String getMissingInputsMessage() {
        return missingInputsMessage;
    }

    @Override
    public int getStoredEnergy() {
        return storedEnergy;
    }

    @Override
    public int getEnergyCapacity() {
        return TemplateProducerBlockEntity.energyCapacity(templateContainer.getItem(0));
    }

    @Override
    public int getEnergyPerTickRequirement() {
        return TrialTemplateData.energyPerTick(templateContainer.getItem(0));
    }

    @Override
    public double getStressRequirement() {
        return TrialTemplateData.stressRequirement(templateContainer.getItem(0));
    }

    /**
     * Rounds the network's stress and capacity fields for display and never shows a negative
     * number.
     */
    @Override
    public int getDisplayedStress() {
        return Math.max(0, Math.round(stress));
    }

    @Override
    public int getDisplayedCapacity() {
        return Math.max(0, Math.round(capacity));
    }

    @Override
    public boolean usesStressNetwork() {
        return true;
    }

    @Override
    public boolean isProductionBlocked() {
        return blockedByMissingInputs;
    }

    /**
     * Drops the template as an item entity and empties the slot; emptying goes through the
     * container and so resets debts and stress like any template change.
     */
    public void dropStoredItems() {
        if (level == null || level.isClientSide) {
            return;
        }

        ItemStack stack = templateContainer.getItem(0);
        if (!stack.isEmpty()) {
            Block.popResource(level, worldPosition, stack.copy());
            templateContainer.setItem(0, ItemStack.EMPTY);
        }
    }

    /**
     * Marks the entity dirty, then, on the server only, sends a block update and the kinetic data
     * packet so clients see status, energy and template changes.
     */
    private void setChangedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
            sendData();
        }
    }

    /**
     * Server-only. Reports the current applied stress to the network (when connected) and syncs,
     * skipping the work unless forced or the requirement or applied stress changed since the last
     * report.
     */
    private void refreshStressConsumption(boolean force) {
        if (!(level instanceof ServerLevel)) {
            return;
        }

        double required = currentStressRequirement();
        // calculateStressApplied also stores lastStressApplied, so the cached value and the
        // network value stay the same number.
        float applied = calculateStressApplied();
        if (!force
            && Double.compare(lastStressRequirement, required) == 0
            && Float.compare(lastSyncedStressBase, applied) == 0) {
            return;
        }

        lastStressRequirement = required;
        lastSyncedStressBase = applied;
        if (hasNetwork()) {
            getOrCreateNetwork().updateStressFor(this, applied);
        }
        setChangedAndSync();
    }

    /**
     * Zero whenever the template cannot be used here or stress is not allowed right now, which
     * removes this block's load from the network, e.g. while a trial is not running.
     */
    private double currentStressRequirement() {
        ItemStack stack = templateContainer.getItem(0);
        if (!TrialTemplateData.canUseInTemplateProducer(stack)) {
            return 0.0D;
        }
        if (!canUseStressNow()) {
            return 0.0D;
        }
        return Math.max(0.0D, TrialTemplateData.stressRequirement(stack));
    }

    /**
     * Outside the compact world stress may always be used; inside it the server requires a running
     * trial at this position, while a client in the compact world always gets false because it
     * cannot check trial state.
     */
    private boolean canUseStressNow() {
        if (level == null) {
            return false;
        }
        if (level instanceof ServerLevel serverLevel) {
            return !CompactRoomScanner.isCompactWorld(serverLevel) || CompactTrialState.isTrialRunning(serverLevel, worldPosition);
        }
        return !CompactRoomScanner.isCompactWorld(level);
    }

    /**
     * Templates with no stress requirement bypass all kinetic checks; otherwise production needs
     * stress permission, a turning shaft and a network that is not overstressed.
     */
    private boolean canProduceByStress(ItemStack templateStack) {
        if (TrialTemplateData.stressRequirement(templateStack) <= 0.0D) {
            return true;
        }
        return canUseStressNow() && Math.abs(getTheoreticalSpeed()) > 0.0F && !isOverStressed();
    }

    /**
     * Server-only, and skipped when nothing is available, since reading the virtual slot already
     * evaluates inputs, energy and the tick schedule.
     */
    private void pushOutputForward() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (outputHandler.getStackInSlot(0).isEmpty()) {
            return;
        }

        Direction outputSide = getOutputSide();
        BlockPos facingPos = worldPosition.relative(outputSide);
        // The item-handler capability on the side facing this block is preferred; a plain
        // Container block entity is used only when no handler is found.
        IItemHandler facingHandler = getNeighborItemHandler(serverLevel, facingPos, outputSide.getOpposite());
        if (facingHandler != null) {
            pushIntoHandler(facingHandler);
            return;
        }

        BlockEntity blockEntity = serverLevel.getBlockEntity(facingPos);
        if (blockEntity instanceof Container container) {
            pushIntoContainer(container);
        }
    }

    /**
     * Inserts a copy of the available stack across the target's slots, then extracts exactly the
     * amount accepted. Each extraction raises extractedThisTick, so the available stack shrinks
     * and the loop stops once the tick's quota is spent, the target accepts nothing, or payment
     * fails.
     */
    private void pushIntoHandler(IItemHandler target) {
        while (true) {
            ItemStack stored = outputHandler.getStackInSlot(0);
            if (stored.isEmpty()) {
                return;
            }

            ItemStack remaining = stored.copy();
            for (int slot = 0; slot < target.getSlots() && !remaining.isEmpty(); slot++) {
                remaining = target.insertItem(slot, remaining, false);
            }

            int moved = stored.getCount() - remaining.getCount();
            if (moved <= 0) {
                return;
            }

            outputHandler.extractItem(0, moved, false);
        }
    }

    /**
     * Same loop as pushIntoHandler, using manual slot filling because a Container offers no insert
     * operation.
     */
    private void pushIntoContainer(Container target) {
        while (true) {
            ItemStack stored = outputHandler.getStackInSlot(0);
            if (stored.isEmpty()) {
                return;
            }

            ItemStack remaining = insertIntoContainer(target, stored.copy());
            int moved = stored.getCount() - remaining.getCount();
            if (moved <= 0) {
                return;
            }

            outputHandler.extractItem(0, moved, false);
        }
    }

    /**
     * Output goes out the block's horizontal facing, checking the kinetic property first and the
     * vanilla one second; NORTH is used only if the state has neither.
     */
    private Direction getOutputSide() {
        BlockState state = getBlockState();
        if (state.hasProperty(HorizontalKineticBlock.HORIZONTAL_FACING)) {
            return state.getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
        }
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return state.getValue(HorizontalDirectionalBlock.FACING);
        }
        return Direction.NORTH;
    }

    /**
     * Fills the target in slot order: empty slots take up to the item's max stack size, matching
     * non-full stacks are topped up, and other slots are skipped. Returns what did not fit; the
     * argument itself is not modified because a copy is shrunk.
     */
    private static ItemStack insertIntoContainer(Container target, ItemStack remaining) {
        ItemStack next = remaining.copy();
        for (int slot = 0; slot < target.getContainerSize() && !next.isEmpty(); slot++) {
            ItemStack current = target.getItem(slot);
            if (current.isEmpty()) {
                int toInsert = Math.min(next.getCount(), next.getMaxStackSize());
                target.setItem(slot, next.copyWithCount(toInsert));
                next.shrink(toInsert);
                target.setChanged();
                continue;
            }

            if (!ItemStack.isSameItemSameComponents(current, next) || current.getCount() >= current.getMaxStackSize()) {
                continue;
            }

            int toInsert = Math.min(next.getCount(), current.getMaxStackSize() - current.getCount());
            // Grows the container's own stack in place, so setChanged is called to let the
            // container notice the change.
            current.grow(toInsert);
            next.shrink(toInsert);
            target.setChanged();
        }
        return next;
    }

    // Looks up the neighbour's item handler capability reflectively.
    private static IItemHandler getNeighborItemHandler(ServerLevel level, BlockPos pos, Direction side) {
        try {
            Class<?> capabilitiesClass = Class.forName("net.neoforged.neoforge.capabilities.Capabilities$ItemHandler");
            Object blockCapability = capabilitiesClass.getField("BLOCK").get(null);
            Object result = level.getClass()
                .getMethod(
                    "getCapability",
                    Class.forName("net.neoforged.neoforge.capabilities.BlockCapability"),
                    BlockPos.class,
                    Object.class
                )
                .invoke(level, blockCapability, pos, side);
            // The capability lookup yields null when the neighbour exposes no handler on that
            // side, which also maps to null here.
            return result instanceof IItemHandler handler ? handler : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.stress_template_producer");
    }

    /**
     * Opens the shared template-producer menu with this entity as its data source and the stress
     * producer block as the menu's block.
     */
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TemplateProducerMenu(
            containerId,
            inventory,
            this,
            ModBlocks.STRESS_TEMPLATE_PRODUCER.get(),
            ModMenus.TEMPLATE_PRODUCER.get(),
            true
        );
    }

    @Override
    public void onTrialStateChanged() {
        // Trial start or end changes canUseStressNow, so the network load is re-reported at once
        // instead of waiting for the next tick.
        refreshStressConsumption(true);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Template", templateContainer.createTag(registries));
        tag.putLong("LastOutputTick", lastOutputTick);
        tag.putInt("ExtractedThisTick", extractedThisTick);
        tag.putInt("StoredEnergy", storedEnergy);
        tag.putLong("EnergyDebtRemainder", energyDebtRemainder);
        tag.put("InputDebtRemainders", saveInputDebtRemainders());
        tag.putString("ProductionStatusMessage", productionStatusMessage);
        tag.putString("MissingInputsMessage", missingInputsMessage);
        tag.putBoolean("BlockedByMissingInputs", blockedByMissingInputs);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // The template must be loaded before storedEnergy, because the clamp below reads the
        // capacity from it.
        templateContainer.fromTag(tag.getList("Template", Tag.TAG_COMPOUND), registries);
        // Missing keys restore the same sentinels the fields start with: MIN_VALUE for the tick,
        // -1 for energy debt.
        lastOutputTick = tag.contains("LastOutputTick") ? tag.getLong("LastOutputTick") : Long.MIN_VALUE;
        extractedThisTick = tag.getInt("ExtractedThisTick");
        storedEnergy = Math.max(0, Math.min(getEnergyCapacity(), tag.getInt("StoredEnergy")));
        energyDebtRemainder = tag.contains("EnergyDebtRemainder") ? tag.getLong("EnergyDebtRemainder") : -1L;
        loadInputDebtRemainders(tag.getList("InputDebtRemainders", Tag.TAG_COMPOUND));
        productionStatusMessage = tag.getString("ProductionStatusMessage");
        missingInputsMessage = tag.getString("MissingInputsMessage");
        blockedByMissingInputs = tag.getBoolean("BlockedByMissingInputs");
        // On a full load the stress cache is invalidated so the first tick re-reports stress for
        // the loaded template.
        if (!clientPacket) {
            lastStressRequirement = Double.NaN;
        }
    }

    /**
     * Read-only view of production: its single slot shows what could be produced now, insertion
     * and validity checks always refuse, and a real extraction is what actually pays for items.
     */
    private final class VirtualOutputHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            if (slot != 0) {
                return ItemStack.EMPTY;
            }
            // Reading the slot also updates the production status, so even inspecting the handler
            // can sync a status change.
            return availableOutputStack();
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returns the whole stack unchanged, so nothing can be inserted.
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot != 0 || amount <= 0) {
                return ItemStack.EMPTY;
            }

            ItemStack available = availableOutputStack();
            if (available.isEmpty()) {
                return ItemStack.EMPTY;
            }

            int extracted = Math.min(amount, available.getCount());
            ItemStack result = available.copyWithCount(extracted);
            // A simulated extraction returns the preview without paying anything; only a real
            // extraction re-checks stress and commits inputs and energy.
            if (!simulate) {
                // Resets the per-tick counter first if the clock moved, so extractedThisTick is
                // added to the right tick.
                refreshOutputTick();
                ItemStack template = templateContainer.getItem(0);
                if (!canProduceByStress(template)) {
                    setProductionStatus(STATUS_LOW_STRESS, Map.of(), true);
                    return ItemStack.EMPTY;
                }

                // Commits the payment when it succeeds. On failure the reason is chosen in order:
                // named missing inputs first, then energy if the template uses any, otherwise a
                // generic cannot-output status.
                if (!canPayInputsForOutput(template, extracted, true)) {
                    Map<ResourceLocation, Integer> missingInputs = missingInputsForOutput(template, extracted);
                    if (!missingInputs.isEmpty()) {
                        setProductionStatus(STATUS_MISSING_INPUTS, missingInputs, true);
                    } else if (hasEnergyRequirement(template)) {
                        setProductionStatus(STATUS_LOW_POWER, Map.of(), true);
                    } else {
                        setProductionStatus(STATUS_CANNOT_OUTPUT, Map.of(), true);
                    }
                    return ItemStack.EMPTY;
                }
                // Counts toward this tick's quota so later reads in the same tick see a smaller
                // remaining amount.
                extractedThisTick += extracted;
                setProductionStatus(STATUS_RUNNING, Map.of(), false);
                setChanged();
            }
            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Matches the 64-item cap applied to the visible stack.
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        /**
         * Computes the stack that extraction could take right now: the tick's scheduled output
         * minus what was already taken, capped at 64, then reduced to what energy and inputs can
         * pay for. Each early exit also records the reason as the production status.
         */
        private ItemStack availableOutputStack() {
            if (level == null) {
                return ItemStack.EMPTY;
            }
            // In the compact world without a running trial nothing is shown, and the status is
            // left untouched.
            if (CompactRoomScanner.isCompactWorld(level)
                && level instanceof ServerLevel serverLevel
                && !CompactTrialState.isTrialRunning(serverLevel, worldPosition)) {
                return ItemStack.EMPTY;
            }

            ItemStack template = templateContainer.getItem(0);
            if (!TrialTemplateData.canUseInTemplateProducer(template)) {
                // An unusable or empty template clears the status and is not treated as blocked.
                setProductionStatus("", Map.of(), false);
                return ItemStack.EMPTY;
            }
            if (!canProduceByStress(template)) {
                setProductionStatus(STATUS_LOW_STRESS, Map.of(), true);
                return ItemStack.EMPTY;
            }

            refreshOutputTick();
            // For example, if the schedule allows 5 items this tick and 3 were already extracted,
            // remaining is 2; with 5 already extracted, remaining is 0 and the slot looks empty
            // until the clock moves.
            int scheduled = TrialTemplateData.outputForTick(template, TemplateProducerBlockEntity.currentProducerClock());
            int remaining = scheduled - extractedThisTick;
            if (remaining <= 0) {
                // An empty tick keeps an existing blocked status rather than overwriting it with
                // running, so a missing-input message stays visible between output ticks.
                if (!blockedByMissingInputs) {
                    setProductionStatus(STATUS_RUNNING, Map.of(), false);
                }
                return ItemStack.EMPTY;
            }

            int visible = Math.min(64, remaining);
            // May be smaller than visible: if only 2 of 5 items can be paid for, a stack of 2 is
            // shown.
            int payable = payableOutputCount(template, visible);
            if (payable <= 0) {
                Map<ResourceLocation, Integer> missingInputs = missingInputsForOutput(template, visible);
                if (!missingInputs.isEmpty()) {
                    setProductionStatus(STATUS_MISSING_INPUTS, missingInputs, true);
                } else if (hasEnergyRequirement(template)) {
                    setProductionStatus(STATUS_LOW_POWER, Map.of(), true);
                } else {
                    setProductionStatus(STATUS_CANNOT_OUTPUT, Map.of(), true);
                }
                return ItemStack.EMPTY;
            }
            return TrialTemplateData.createOutputStack(template, payable);
        }

        private void refreshOutputTick() {
            long currentTick = TemplateProducerBlockEntity.currentProducerClock();
            if (currentTick != lastOutputTick) {
                lastOutputTick = currentTick;
                extractedThisTick = 0;
            }
        }
    }

    /**
     * Returns the largest count up to maxCount that both energy and inputs can pay for, without
     * committing anything. Energy is checked first because it has its own search; inputs are
     * searched only when the energy-limited count itself fails.
     */
    private int payableOutputCount(ItemStack templateStack, int maxCount) {
        if (maxCount <= 0) {
            return 0;
        }
        int energyLimited = Math.min(maxCount, payableByEnergy(templateStack, maxCount));
        if (energyLimited <= 0) {
            return 0;
        }
        if (canPayInputsForOutput(templateStack, energyLimited, false)) {
            return energyLimited;
        }

        int low = 0;
        int high = energyLimited;
        // Binary search for the largest passing count, which assumes affordability only falls as
        // the count rises. The upper midpoint (low + high + 1) / 2 keeps the loop moving: with low
        // 2 and high 3, mid is 3, so low never stays stuck.
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (canPayInputsForOutput(templateStack, mid, false)) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Checks in order that input and energy costs are computable, that stored energy covers the
     * energy cost and that adjacent storages hold every required input. With commit set it then
     * takes the items and energy and replaces all debt remainders with the new ones.
     */
    private boolean canPayInputsForOutput(ItemStack templateStack, int outputCount, boolean commit) {
        InputPayment payment = inputPaymentForOutput(templateStack, outputCount);
        if (!payment.valid()) {
            return false;
        }
        EnergyPayment energyPayment = energyPaymentForOutput(templateStack, outputCount);
        if (!energyPayment.valid()) {
            return false;
        }
        if (energyPayment.requiredEnergy() > 0 && storedEnergy < energyPayment.requiredEnergy()) {
            return false;
        }
        // Inputs come from the four horizontal neighbours except the output side, so output never
        // feeds back as input.
        if (!payment.required().isEmpty()
            && !AdjacentItemStorage.hasItemsOnHorizontalCardinalSidesExcept(level, worldPosition, getOutputSide(), payment.required())) {
            return false;
        }
        if (commit) {
            if (!payment.required().isEmpty()) {
                AdjacentItemStorage.consumeItemsOnHorizontalCardinalSidesExcept(level, worldPosition, getOutputSide(), payment.required());
            }
            if (energyPayment.requiredEnergy() > 0) {
                storedEnergy -= energyPayment.requiredEnergy();
            }
            // Cleared before refilling so entries for inputs the template no longer lists do not
            // survive.
            inputDebtRemainders.clear();
            inputDebtRemainders.putAll(payment.nextRemainders());
            energyDebtRemainder = energyPayment.nextRemainder();
            setChanged();
        }
        return true;
    }

    // A negative remainder starts at divisor - 1, so the first output rounds the cost up.
    private EnergyPayment energyPaymentForOutput(ItemStack templateStack, int outputCount) {
        // Energy per output is energyPerTick × trialSeconds × TICKS_PER_SECOND, divided by the
        // template's output count with the remainder carried. For example, with 3 outputs and 100
        // energy per output unit, a fresh debt of 2 gives 102 / 3 = 34 remainder 0, then 100 / 3 =
        // 33 remainder 1, then 101 / 3 = 33 remainder 2, totalling 100.
        int templateOutputCount = TrialTemplateData.outputCount(templateStack);
        int trialSeconds = TrialTemplateData.trialSeconds(templateStack);
        int energyPerTick = TrialTemplateData.energyPerTick(templateStack);
        // Any non-positive factor means the template costs no energy; that counts as a valid zero
        // payment, not a failure.
        if (outputCount <= 0 || templateOutputCount <= 0 || trialSeconds <= 0 || energyPerTick <= 0) {
            return new EnergyPayment(0, 0L, true);
        }

        long perOutputEnergy = (long)energyPerTick * trialSeconds * TrialTemplateData.TICKS_PER_SECOND;
        long debt = energyDebtRemainder >= 0L ? energyDebtRemainder : templateOutputCount - 1L;
        long total = debt + perOutputEnergy * outputCount;
        long required = total / templateOutputCount;
        long next = total % templateOutputCount;
        // A cost that does not fit in an int is marked invalid, which makes every check on it
        // fail.
        if (required > Integer.MAX_VALUE) {
            return new EnergyPayment(0, 0L, false);
        }
        return new EnergyPayment((int)required, next, true);
    }

    /**
     * Invalid payments map to Integer.MAX_VALUE, which no stored energy can meet, so the search
     * treats them as unaffordable.
     */
    private int energyRequiredForOutput(ItemStack templateStack, int outputCount) {
        EnergyPayment payment = energyPaymentForOutput(templateStack, outputCount);
        return payment.valid() ? payment.requiredEnergy() : Integer.MAX_VALUE;
    }

    /**
     * Largest count up to maxCount whose energy cost fits in storedEnergy, found with the same
     * upper-midpoint binary search. For example, with 70 stored and the fresh costs above, 2
     * outputs cost 67 and 3 cost 100, so 2 is returned.
     */
    private int payableByEnergy(ItemStack templateStack, int maxCount) {
        if (!hasEnergyRequirement(templateStack)) {
            return maxCount;
        }
        if (storedEnergy <= 0) {
            return 0;
        }

        int low = 0;
        int high = maxCount;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (energyRequiredForOutput(templateStack, mid) <= storedEnergy) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    private static boolean hasEnergyRequirement(ItemStack templateStack) {
        return TrialTemplateData.energyPerTick(templateStack) > 0;
    }

    /**
     * Returns only the inputs adjacent storages lack for this count; an invalid or input-free
     * payment returns an empty map, which callers read as "not an input problem".
     */
    private Map<ResourceLocation, Integer> missingInputsForOutput(ItemStack templateStack, int outputCount) {
        InputPayment payment = inputPaymentForOutput(templateStack, outputCount);
        if (!payment.valid() || payment.required().isEmpty()) {
            return Map.of();
        }
        return AdjacentItemStorage.missingItemsOnHorizontalCardinalSidesExcept(level, worldPosition, getOutputSide(), payment.required());
    }

    /**
     * Computes the items to take for outputCount outputs and the remainders to keep afterwards,
     * without touching any state. A template with no inputs returns a valid empty payment.
     */
    private InputPayment inputPaymentForOutput(ItemStack templateStack, int outputCount) {
        Map<ResourceLocation, Integer> perMinute = TrialTemplateData.inputsPerMinute(templateStack);
        if (perMinute.isEmpty() || outputCount <= 0) {
            return new InputPayment(Map.of(), Map.of(), true);
        }

        int templateOutputCount = TrialTemplateData.outputCount(templateStack);
        int trialSeconds = TrialTemplateData.trialSeconds(templateStack);
        // Inputs are given per minute, so the cost per output is
        // amountPerMinute × trialSeconds / 60 / outputCount. For example, 6 per minute, 30 s and 2 outputs give a divisor of 120. The
        // first output has a debt of 119: 299 gives 2 with a remainder of 59. The next has 239,
        // giving 1 with a remainder of 119. That totals 3, which is 6 × 30 / 60.
        long divisor = templateOutputCount * 60L;
        // A non-positive output count or trial length makes the cost undefined, so the payment is
        // invalid rather than free.
        if (divisor <= 0L || trialSeconds <= 0) {
            return new InputPayment(Map.of(), Map.of(), false);
        }

        Map<ResourceLocation, Integer> required = new LinkedHashMap<>();
        Map<ResourceLocation, Long> nextRemainders = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Integer> entry : perMinute.entrySet()) {
            ResourceLocation itemId = entry.getKey();
            int amountPerMinute = entry.getValue();
            if (amountPerMinute <= 0) {
                continue;
            }

            // A stored negative remainder is treated as zero; a missing entry starts at divisor -
            // 1 so the first output rounds up.
            long debt = inputDebtRemainders.containsKey(itemId)
                ? Math.max(0L, inputDebtRemainders.get(itemId))
                : divisor - 1L;
            long numerator = debt + (long)outputCount * amountPerMinute * trialSeconds;
            long requiredCount = numerator / divisor;
            long nextRemainder = numerator % divisor;
            // A count beyond int range invalidates the whole payment instead of being truncated.
            if (requiredCount > Integer.MAX_VALUE) {
                return new InputPayment(Map.of(), Map.of(), false);
            }
            if (requiredCount > 0L) {
                required.merge(itemId, (int)requiredCount, Integer::sum);
            }
            // A remainder is stored even when nothing is required this time, so fractional costs
            // build up until they reach a whole item.
            nextRemainders.put(itemId, nextRemainder);
        }
        return new InputPayment(required, nextRemainders, true);
    }

    private record InputPayment(Map<ResourceLocation, Integer> required, Map<ResourceLocation, Long> nextRemainders, boolean valid) {
    }

    private record EnergyPayment(int requiredEnergy, long nextRemainder, boolean valid) {
    }

    /**
     * Does nothing when status, missing text and blocked flag all match the current values, so
     * repeated reads of the output slot neither log nor resync each time.
     */
    private void setProductionStatus(String status, Map<ResourceLocation, Integer> missingInputs, boolean blocked) {
        String missingText = formatMissingInputs(missingInputs);
        if (productionStatusMessage.equals(status)
            && missingInputsMessage.equals(missingText)
            && blockedByMissingInputs == blocked) {
            return;
        }
        RuntimeExportLogger.log(
            "STRESS_TEMPLATE_PRODUCER",
            "status pos=" + RuntimeExportLogger.describePos(worldPosition)
                + " template=" + RuntimeExportLogger.describeItem(templateContainer.getItem(0))
                + " status=" + status
                + " blocked=" + blocked
                + " missing=" + missingText
        );
        productionStatusMessage = status;
        missingInputsMessage = missingText;
        blockedByMissingInputs = blocked;
        setChangedAndSync();
    }

    /**
     * Renders the map in its iteration order as "name xcount" pairs joined by commas; an empty map
     * gives an empty string.
     */
    private static String formatMissingInputs(Map<ResourceLocation, Integer> missingInputs) {
        if (missingInputs.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        missingInputs.forEach((itemId, count) -> {
            if (!builder.isEmpty()) {
                builder.append(", ");
            }
            builder.append(TrialTemplateData.itemDisplayName(itemId)).append(" x").append(count);
        });
        return builder.toString();
    }

    /**
     * Writes one compound per remainder, skipping null keys or values and negative remainders.
     */
    private ListTag saveInputDebtRemainders() {
        ListTag list = new ListTag();
        inputDebtRemainders.forEach((itemId, remainder) -> {
            if (itemId == null || remainder == null || remainder < 0L) {
                return;
            }
            CompoundTag tag = new CompoundTag();
            tag.putString("Item", itemId.toString());
            tag.putLong("Remainder", remainder);
            list.add(tag);
        });
        return list;
    }

    /**
     * Replaces all remainders with the list's entries, skipping ids that fail to parse and
     * negative values, so a missing list loads as no debts.
     */
    private void loadInputDebtRemainders(ListTag list) {
        inputDebtRemainders.clear();
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.getCompound(index);
            ResourceLocation itemId = ResourceLocation.tryParse(tag.getString("Item"));
            long remainder = tag.getLong("Remainder");
            if (itemId == null || remainder < 0L) {
                continue;
            }
            inputDebtRemainders.put(itemId, remainder);
        }
    }

    /**
     * Receive-only buffer: energy can only be pushed in up to the template's capacity, and
     * production spends it directly through storedEnergy.
     */
    private final class EnergyBufferStorage implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int capacity = getEnergyCapacity();
            // With no template energy capacity the buffer refuses all energy.
            if (capacity <= 0 || maxReceive <= 0) {
                return 0;
            }

            // For example, capacity 1000 with 900 stored accepts at most 100 of an offered 250.
            int accepted = Math.min(maxReceive, capacity - storedEnergy);
            if (!simulate && accepted > 0) {
                storedEnergy += accepted;
                setChangedAndSync();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Always 0, so neighbours cannot draw energy out.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return storedEnergy;
        }

        @Override
        public int getMaxEnergyStored() {
            return getEnergyCapacity();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return getEnergyCapacity() > 0;
        }
    }
}
