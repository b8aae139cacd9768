/*
 * Runs a block that turns one template item into a metered stream of output items that exist only
 * when pulled. Each read of the output handler works out how many items are due at the current
 * value of a static clock shared by every producer, minus what was already pulled at that value.
 * It then trims that number to what the FE buffer and the neighbouring storage (queried with the
 * output side excluded) can pay. A real extraction pays those costs and carries fractional
 * remainders to later pulls. Each server tick pushes due output into the block in front, and
 * status changes are saved and sent to clients.
 */
package com.cyvitra.compactmachines.world.block.entity;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.CompactRoomScanner;
import com.cyvitra.compactmachines.world.block.TemplateProducerBlock;
import com.cyvitra.compactmachines.world.item.AdjacentItemStorage;
import com.cyvitra.compactmachines.world.menu.TemplateProducerMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Each instance owns its template slot, FE buffer and cost remainders; the output handler and
 * energy storage below are the faces other code talks to.
 */
public class TemplateProducerBlockEntity extends BlockEntity implements MenuProvider, TemplateProducerAccess {
    /**
     * Minimum buffer size, counted in ticks of the template's draw; energyCapacity uses it as a
     * floor.
     */
    private static final int BASE_ENERGY_BUFFER_TICKS = 20;
    private static final String STATUS_RUNNING = "running";
    private static final String STATUS_MISSING_INPUTS = "missing_inputs";
    private static final String STATUS_LOW_POWER = "low_power";
    private static final String STATUS_CANNOT_OUTPUT = "cannot_output";
    /**
     * Shared by every producer and advanced only through tickProducerClock; both the output due
     * and the per-tick pull count are keyed to its value.
     */
    private static long producerClock;

    public static final int TEMPLATE_SLOT = 0;

    /**
     * The carried remainders take their denominators from the template, so any template change
     * drops them and puts the energy remainder back to -1 (none). Stored energy is then cut down
     * to the new template's capacity before the change is synced.
     */
    private final SimpleContainer templateContainer = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            inputDebtRemainders.clear();
            energyDebtRemainder = -1;
            storedEnergy = Math.min(storedEnergy, getEnergyCapacity());
            setChangedAndSync();
        }
    };
    private final IItemHandler outputHandler = new VirtualOutputHandler();
    private final IEnergyStorage energyStorage = new EnergyBufferStorage();
    /**
     * Together with extractedThisTick, counts how many items were pulled at one clock value; a
     * different clock value resets the count to zero, and Long.MIN_VALUE makes the first read
     * start fresh.
     */
    private long lastOutputTick = Long.MIN_VALUE;
    private int extractedThisTick;
    /**
     * Per input item, the numerator left over after the last payment, over trial outputs times 60.
     */
    private final Map<ResourceLocation, Long> inputDebtRemainders = new LinkedHashMap<>();
    private int storedEnergy;
    /**
     * -1 means no remainder yet, which makes the next payment start from denominator - 1 and so
     * round up.
     */
    private long energyDebtRemainder = -1;
    /**
     * Holds one of the STATUS_ keys, or is empty when the template cannot be used; it and the two
     * fields after it are saved and sent to clients.
     */
    private String productionStatusMessage = "";
    private String missingInputsMessage = "";
    private boolean blockedByMissingInputs;

    public TemplateProducerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TEMPLATE_PRODUCER.get(), pos, state);
    }

    public static void tickProducerClock() {
        producerClock++;
    }

    public static long currentProducerClock() {
        return producerClock;
    }

    /**
     * A tick only moves due output forward; costs are paid inside the output handler's extraction.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TemplateProducerBlockEntity blockEntity) {
        blockEntity.pushOutputForward();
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
        return TrialTemplateData.outputPerSecond(templateContainer.getItem(TEMPLATE_SLOT));
    }

    @Override
    public int getOutputIntervalTicks() {
        return TrialTemplateData.outputIntervalTicks(templateContainer.getItem(TEMPLATE_SLOT));
    }

    @Override
    public double getOutputPerMinute() {
        return TrialTemplateData.outputPerMinute(templateContainer.getItem(TEMPLATE_SLOT));
    }

    @Override
    public double getOutputPer20Ticks() {
        return TrialTemplateData.outputPer20Ticks(templateContainer.getItem(TEMPLATE_SLOT));
    }

    /**
     * Previews a single output item; no cost is checked and the clock is not read.
     */
    @Override
    public ItemStack getPreviewOutput() {
        return TrialTemplateData.createOutputStack(templateContainer.getItem(TEMPLATE_SLOT), 1);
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

    /**
     * Capacity follows whatever template is in the slot, so swapping templates changes it, and the
     * slot's change hook then clamps stored energy.
     */
    @Override
    public int getEnergyCapacity() {
        return energyCapacity(templateContainer.getItem(TEMPLATE_SLOT));
    }

    /** The energy buffer of a producer holding this template; the stress producer keeps the same. */
    public static int energyCapacity(ItemStack template) {
        // With energyPerTick 50 the buffer holds 50 * 20 = 1000, or, when that is more, what a
        // supply equal to the draw must hold before an output so that, once full, it pays every
        // output: one output's share of the trial's energy plus, for outputs on whole ticks at
        // uneven intervals, (outputs - g) / outputs of a tick's draw, rounded down, where g is the
        // gcd of the trial's ticks and its outputs. For example, 36 outputs in 60 s at
        // 30 FE/t cost 1000 FE each, 33 or 34 ticks apart, so it holds (36000 + 720) / 36 = 1020.
        // A non-positive result becomes 0, and at 0 the buffer refuses all energy, so templates
        // without an energy cost accept none.
        int outputs = TrialTemplateData.outputCount(template);
        int energyPerTick = TrialTemplateData.energyPerTick(template);
        long g = BigInteger.valueOf((long) TrialTemplateData.trialSeconds(template) * TrialTemplateData.TICKS_PER_SECOND).gcd(BigInteger.valueOf(outputs)).longValue();
        // With no outputs perOutput is 0, which leaves only the floor of 20 ticks of draw.
        long perOutput = outputs > 0 ? (TrialTemplateData.totalEnergyForTrial(template) + energyPerTick * (outputs - g)) / outputs : 0;
        // perOutput is capped at Integer.MAX_VALUE before the cast, so the cast cannot wrap it.
        return (int) Math.max(0, Math.max(energyPerTick * BASE_ENERGY_BUFFER_TICKS, Math.min(Integer.MAX_VALUE, perOutput)));
    }

    @Override
    public int getEnergyPerTickRequirement() {
        return TrialTemplateData.energyPerTick(templateContainer.getItem(TEMPLATE_SLOT));
    }

    @Override
    public double getStressRequirement() {
        return TrialTemplateData.stressRequirement(templateContainer.getItem(TEMPLATE_SLOT));
    }

    /**
     * This producer is fed by FE, so it reports no stress network and zero stress figures.
     */
    @Override
    public int getDisplayedStress() {
        return 0;
    }

    @Override
    public int getDisplayedCapacity() {
        return 0;
    }

    @Override
    public boolean usesStressNetwork() {
        return false;
    }

    /**
     * True after any failed pull, which covers low power and general failure as well as missing
     * inputs.
     */
    @Override
    public boolean isProductionBlocked() {
        return blockedByMissingInputs;
    }

    /**
     * Only the server drops items. Clearing the slot through setItem goes through the container's
     * change hook, so the remainders are reset and the stored energy is clamped.
     */
    public void dropStoredItems() {
        if (level == null || level.isClientSide) {
            return;
        }

        ItemStack stack = templateContainer.getItem(TEMPLATE_SLOT);
        if (!stack.isEmpty()) {
            Block.popResource(level, worldPosition, stack.copy());
            templateContainer.setItem(TEMPLATE_SLOT, ItemStack.EMPTY);
        }
    }

    /**
     * Marks the entity dirty and, on the server, sends a block update so clients receive the tag
     * built in getUpdateTag.
     */
    private void setChangedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Reading the output stack here is also what refreshes the status, so a producer with nothing
     * due or nothing payable stops early and still shows why.
     */
    private void pushOutputForward() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        if (outputHandler.getStackInSlot(TEMPLATE_SLOT).isEmpty()) {
            return;
        }

        // Output goes to the block in front, and the neighbour is asked for the side that faces
        // back at this block. A capability handler takes priority; a plain Container block entity
        // is filled only when there is no handler.
        Direction outputSide = getOutputSide();
        BlockPos targetPos = worldPosition.relative(outputSide);
        IItemHandler sideHandler = getNeighborItemHandler(serverLevel, targetPos, outputSide.getOpposite());
        if (sideHandler != null) {
            pushIntoHandler(sideHandler);
            return;
        }

        BlockEntity targetEntity = serverLevel.getBlockEntity(targetPos);
        if (targetEntity instanceof Container container) {
            pushIntoContainer(container);
        }
    }

    /**
     * Repeats until nothing is due or the target takes nothing. Each pass offers a copy of the
     * current due stack across the target's slots in order, then extracts exactly what was
     * accepted, and that extraction is where inputs and energy are paid. As the per-tick count
     * grows, later passes see a smaller due stack.
     */
    private void pushIntoHandler(IItemHandler target) {
        while (true) {
            ItemStack source = outputHandler.getStackInSlot(TEMPLATE_SLOT);
            if (source.isEmpty()) {
                return;
            }

            ItemStack remaining = source.copy();
            for (int slot = 0; slot < target.getSlots() && !remaining.isEmpty(); slot++) {
                remaining = target.insertItem(slot, remaining, false);
            }

            int inserted = source.getCount() - remaining.getCount();
            if (inserted <= 0) {
                return;
            }

            outputHandler.extractItem(TEMPLATE_SLOT, inserted, false);
        }
    }

    /**
     * Same loop as pushIntoHandler for a plain Container, placing the copy through
     * insertIntoContainer.
     */
    private void pushIntoContainer(Container target) {
        while (true) {
            ItemStack source = outputHandler.getStackInSlot(TEMPLATE_SLOT);
            if (source.isEmpty()) {
                return;
            }

            ItemStack remaining = insertIntoContainer(target, source.copy());
            int inserted = source.getCount() - remaining.getCount();
            if (inserted <= 0) {
                return;
            }

            outputHandler.extractItem(TEMPLATE_SLOT, inserted, false);
        }
    }

    /**
     * Falls back to NORTH when the state lacks FACING.
     */
    private Direction getOutputSide() {
        BlockState state = getBlockState();
        if (state.hasProperty(TemplateProducerBlock.FACING)) {
            return state.getValue(TemplateProducerBlock.FACING);
        }
        return Direction.NORTH;
    }

    /**
     * Fills the container slot by slot and returns what did not fit; the work is done on a copy,
     * so the caller's stack is unchanged.
     */
    private static ItemStack insertIntoContainer(Container container, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < container.getContainerSize() && !remaining.isEmpty(); slot++) {
            ItemStack current = container.getItem(slot);
            // Slots that refuse the item are skipped, and each slot holds at most what the
            // container allows for it.
            if (!container.canPlaceItem(slot, remaining)) {
                continue;
            }
            // An empty slot takes a new stack of up to the allowed count.
            if (current.isEmpty()) {
                int amount = Math.min(remaining.getCount(), container.getMaxStackSize(remaining));
                container.setItem(slot, remaining.copyWithCount(amount));
                remaining.shrink(amount);
                container.setChanged();
                continue;
            }

            // An occupied slot only merges with the same item and components, up to its free room;
            // the stack returned by getItem is grown and the container is marked changed. Example:
            // a slot holding 60 with a limit of 64 takes 4, and the rest moves on to later slots.
            if (ItemStack.isSameItemSameComponents(current, remaining) && current.getCount() < container.getMaxStackSize(current)) {
                int amount = Math.min(remaining.getCount(), container.getMaxStackSize(current) - current.getCount());
                current.grow(amount);
                remaining.shrink(amount);
                container.setChanged();
            }
        }
        return remaining;
    }

    // Resolves the neighbouring item handler capability reflectively; returns null when unavailable.
    private static net.neoforged.neoforge.items.IItemHandler getNeighborItemHandler(ServerLevel level, BlockPos pos, Direction side) {
        try {
            Class<?> capabilitiesClass = Class.forName("net.neoforged.neoforge.capabilities.Capabilities$ItemHandler");
            Object blockCapability = capabilitiesClass.getField("BLOCK").get(null);
            Class<?> blockCapabilityClass = Class.forName("net.neoforged.neoforge.capabilities.BlockCapability");
            // getCapability is looked up on the level's runtime class with the parameters
            // (BlockCapability, BlockPos, Object), so the Direction is passed as the context
            // argument.
            Method getCapability = level.getClass().getMethod("getCapability", blockCapabilityClass, BlockPos.class, Object.class);
            Object handler = getCapability.invoke(level, blockCapability, pos, side);
            // A null or non-handler result gives null, and the caller then tries a plain
            // Container.
            return handler instanceof net.neoforged.neoforge.items.IItemHandler itemHandler ? itemHandler : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.template_producer");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TemplateProducerMenu(containerId, inventory, this);
    }

    /**
     * Saves the whole working state, including the per-tick count, the remainders and the status,
     * so a reload continues the same cost sequence.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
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
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        templateContainer.fromTag(tag.getList("Template", Tag.TAG_COMPOUND), registries);
        // Missing tick and remainder keys fall back to the same sentinel values the fields start
        // with.
        lastOutputTick = tag.contains("LastOutputTick") ? tag.getLong("LastOutputTick") : Long.MIN_VALUE;
        extractedThisTick = tag.getInt("ExtractedThisTick");
        // The template is read first because this clamp uses its capacity; the result stays
        // between 0 and that capacity.
        storedEnergy = Math.max(0, Math.min(getEnergyCapacity(), tag.getInt("StoredEnergy")));
        energyDebtRemainder = tag.contains("EnergyDebtRemainder") ? tag.getLong("EnergyDebtRemainder") : -1;
        loadInputDebtRemainders(tag.getList("InputDebtRemainders", Tag.TAG_COMPOUND));
        productionStatusMessage = tag.getString("ProductionStatusMessage");
        missingInputsMessage = tag.getString("MissingInputsMessage");
        blockedByMissingInputs = tag.getBoolean("BlockedByMissingInputs");
    }

    /**
     * The client tag carries the same fields as the saved tag, so client menus see the energy,
     * template and status.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    /**
     * create(this) builds the packet from getUpdateTag.
     */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Output handler with one slot whose contents are computed on each read rather than stored; it
     * accepts nothing, so inserts hand the stack back and isItemValid is false.
     */
    private final class VirtualOutputHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            if (slot != TEMPLATE_SLOT) {
                return ItemStack.EMPTY;
            }
            return availableOutputStack();
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot != TEMPLATE_SLOT || amount <= 0) {
                return ItemStack.EMPTY;
            }

            ItemStack available = availableOutputStack();
            if (available.isEmpty()) {
                return ItemStack.EMPTY;
            }

            // The amount is capped by what is due and payable now, so asking for 64 with 5
            // available yields 5.
            int extractAmount = Math.min(amount, available.getCount());
            ItemStack extracted = available.copyWithCount(extractAmount);
            if (!simulate) {
                refreshOutputTick();
                if (!canPayInputsForOutput(templateContainer.getItem(TEMPLATE_SLOT), extractAmount, true)) {
                    Map<ResourceLocation, Integer> missing = missingInputsForOutput(templateContainer.getItem(TEMPLATE_SLOT), extractAmount);
                    if (!missing.isEmpty()) {
                        setProductionStatus(STATUS_MISSING_INPUTS, missing, true);
                    } else if (hasEnergyRequirement(templateContainer.getItem(TEMPLATE_SLOT))) {
                        setProductionStatus(STATUS_LOW_POWER, Map.of(), true);
                    } else {
                        setProductionStatus(STATUS_CANNOT_OUTPUT, Map.of(), true);
                    }
                    return ItemStack.EMPTY;
                }
                extractedThisTick += extractAmount;
                setProductionStatus(STATUS_RUNNING, Map.of(), false);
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
         * Computes what may be pulled now without paying anything. It is zero outside a running
         * trial in the compact world and for templates that cannot be used here. Otherwise it is
         * the items due at this clock value minus those already pulled, capped at 64, then cut to
         * what energy and inputs can pay; reading it also updates the status.
         */
        private ItemStack availableOutputStack() {
            if (level == null) {
                return ItemStack.EMPTY;
            }
            // In the compact world, output only flows while a trial runs at this position.
            if (CompactRoomScanner.isCompactWorld(level)
                    && level instanceof ServerLevel serverLevel
                    && !CompactTrialState.isTrialRunning(serverLevel, worldPosition)) {
                return ItemStack.EMPTY;
            }

            ItemStack template = templateContainer.getItem(TEMPLATE_SLOT);
            if (!TrialTemplateData.canUseInTemplateProducer(template)) {
                setProductionStatus("", Map.of(), false);
                return ItemStack.EMPTY;
            }

            refreshOutputTick();
            // Example: if 3 items are due at this clock value and 1 was already pulled, 2 are
            // offered.
            int desiredOutput = Math.max(0, TrialTemplateData.outputForTick(template, producerClock) - extractedThisTick);
            if (desiredOutput <= 0) {
                // A tick with nothing due keeps an existing blocked status rather than overwriting
                // it with running.
                if (!blockedByMissingInputs) {
                    setProductionStatus(STATUS_RUNNING, Map.of(), false);
                }
                return ItemStack.EMPTY;
            }

            // 64 matches getSlotLimit.
            int maxPullableOutput = Math.min(64, desiredOutput);
            int outputCount = payableOutputCount(template, maxPullableOutput);
            if (outputCount <= 0) {
                // The missing list is computed for the uncut count, so it shows what everything
                // due would need.
                Map<ResourceLocation, Integer> missing = missingInputsForOutput(template, maxPullableOutput);
                if (!missing.isEmpty()) {
                    setProductionStatus(STATUS_MISSING_INPUTS, missing, true);
                } else if (hasEnergyRequirement(template)) {
                    setProductionStatus(STATUS_LOW_POWER, Map.of(), true);
                } else {
                    setProductionStatus(STATUS_CANNOT_OUTPUT, Map.of(), true);
                }
                return ItemStack.EMPTY;
            }

            return TrialTemplateData.createOutputStack(template, outputCount);
        }

        /**
         * Resets the per-tick count once the shared clock has moved on.
         */
        private void refreshOutputTick() {
            long currentTick = currentProducerClock();
            if (currentTick != lastOutputTick) {
                lastOutputTick = currentTick;
                extractedThisTick = 0;
            }
        }
    }

    /**
     * Returns the largest count, at most desiredCount, that both energy and inputs can pay with
     * the current remainders. Energy narrows the bound first. If inputs cover that whole count it
     * is returned; otherwise a binary search keeps the largest count for which a non-consuming
     * input check passes.
     */
    private int payableOutputCount(ItemStack template, int desiredCount) {
        if (desiredCount <= 0) {
            return 0;
        }

        int supportedByEnergy = payableByEnergy(template, desiredCount);
        if (supportedByEnergy <= 0) {
            return 0;
        }

        if (canPayInputsForOutput(template, supportedByEnergy, false)) {
            return supportedByEnergy;
        }

        int low = 0;
        int high = supportedByEnergy;
        while (low < high) {
            // Rounding the midpoint up keeps the loop moving: with low 2 and high 3 it tests 3,
            // and either result ends the loop.
            int test = (low + high + 1) / 2;
            if (canPayInputsForOutput(template, test, false)) {
                low = test;
            } else {
                high = test - 1;
            }
        }
        return low;
    }

    /**
     * Checks run in order: input arithmetic, energy arithmetic, stored energy, then neighbouring
     * items. Items are taken, energy is deducted and the remainders are replaced only when every
     * check passes and consume is set, so a failed check changes nothing.
     */
    private boolean canPayInputsForOutput(ItemStack template, int outputCount, boolean consume) {
        InputPayment payment = inputPaymentForOutput(template, outputCount);
        if (!payment.valid()) {
            return false;
        }
        EnergyPayment energyPayment = energyPaymentForOutput(template, outputCount);
        if (!energyPayment.valid()) {
            return false;
        }
        if (energyPayment.requiredEnergy() > 0 && storedEnergy < energyPayment.requiredEnergy()) {
            return false;
        }
        if (!payment.required().isEmpty()
                && !AdjacentItemStorage.hasItemsOnHorizontalCardinalSidesExcept(level, worldPosition, getOutputSide(), payment.required())) {
            return false;
        }
        if (consume) {
            if (!payment.required().isEmpty()) {
                AdjacentItemStorage.consumeItemsOnHorizontalCardinalSidesExcept(level, worldPosition, getOutputSide(), payment.required());
            }
            if (energyPayment.requiredEnergy() > 0) {
                storedEnergy -= energyPayment.requiredEnergy();
            }
            // The remainder map is replaced, not merged, so items without a positive rate in the
            // template lose their remainder.
            inputDebtRemainders.clear();
            inputDebtRemainders.putAll(payment.nextRemainders());
            energyDebtRemainder = energyPayment.nextRemainder();
            setChanged();
        }
        return true;
    }

    private boolean canPayEnergyForOutput(ItemStack template, int outputCount, boolean consume) {
        EnergyPayment payment = energyPaymentForOutput(template, outputCount);
        if (!payment.valid()) {
            return false;
        }
        if (payment.requiredEnergy() <= 0) {
            return true;
        }
        if (storedEnergy < payment.requiredEnergy()) {
            return false;
        }
        if (consume) {
            storedEnergy -= payment.requiredEnergy();
            energyDebtRemainder = payment.nextRemainder();
            setChanged();
        }
        return true;
    }

    // The remainder is carried between pulls so fractional costs accumulate instead of being lost.
    private EnergyPayment energyPaymentForOutput(ItemStack template, int outputCount) {
        int trialOutputCount = TrialTemplateData.outputCount(template);
        int trialSeconds = TrialTemplateData.trialSeconds(template);
        int energyPerTick = TrialTemplateData.energyPerTick(template);
        // Templates with no outputs, no duration or no draw cost nothing, and the payment is still
        // valid.
        if (outputCount <= 0 || trialOutputCount <= 0 || trialSeconds <= 0 || energyPerTick <= 0) {
            return new EnergyPayment(0, 0, true);
        }

        long energyPerFullTemplate = (long)energyPerTick * trialSeconds * TrialTemplateData.TICKS_PER_SECOND;
        long denominator = trialOutputCount;
        // Energy per output is energyPerFullTemplate / trialOutputCount, and starting from
        // denominator - 1 rounds the first payment up. Example: at 100 FE per template over 7
        // outputs, the first output's debt is 6 + 100 = 106, so it pays 15 and keeps 1; the next
        // pays (1 + 100) / 7 = 14 and keeps 3.
        long debt = (energyDebtRemainder >= 0 ? energyDebtRemainder : denominator - 1) + energyPerFullTemplate * outputCount;
        long requiredEnergy = debt / denominator;
        long nextRemainder = debt % denominator;
        // A cost that does not fit an int marks the payment invalid rather than truncating it.
        if (requiredEnergy > Integer.MAX_VALUE) {
            return new EnergyPayment(0, 0, false);
        }
        return new EnergyPayment((int)requiredEnergy, nextRemainder, true);
    }

    /**
     * Invalid payments become Integer.MAX_VALUE, so the search in payableByEnergy treats them as
     * unaffordable.
     */
    private int energyRequiredForOutput(ItemStack template, int outputCount) {
        EnergyPayment payment = energyPaymentForOutput(template, outputCount);
        return payment.valid() ? payment.requiredEnergy() : Integer.MAX_VALUE;
    }

    /**
     * Binary search for the largest count whose energy cost, with the current remainder, fits in
     * the buffer; the cost never falls as the count grows, so the search is exact. Example: at
     * 36000 FE per template over 36 outputs with remainder 35, 2 outputs cost 2000 and 3 cost
     * 3000, so 2500 stored allows 2.
     */
    private int payableByEnergy(ItemStack template, int desiredOutput) {
        // Without a draw, energy limits nothing.
        if (!hasEnergyRequirement(template)) {
            return desiredOutput;
        }
        if (storedEnergy <= 0) {
            return 0;
        }

        int low = 0;
        int high = desiredOutput;
        while (low < high) {
            int test = (low + high + 1) / 2;
            if (energyRequiredForOutput(template, test) <= storedEnergy) {
                low = test;
            } else {
                high = test - 1;
            }
        }
        return low;
    }

    private static boolean hasEnergyRequirement(ItemStack template) {
        return TrialTemplateData.energyPerTick(template) > 0;
    }

    /**
     * Asks the neighbouring storage which of this count's required items fall short; an empty map
     * means inputs are not what blocks the pull.
     */
    private Map<ResourceLocation, Integer> missingInputsForOutput(ItemStack template, int outputCount) {
        InputPayment payment = inputPaymentForOutput(template, outputCount);
        if (!payment.valid() || payment.required().isEmpty()) {
            return Map.of();
        }
        return AdjacentItemStorage.missingItemsOnHorizontalCardinalSidesExcept(level, worldPosition, getOutputSide(), payment.required());
    }

    /**
     * Each input is charged per minute of trial time and spread over the trial's outputs, at
     * perMinute * trialSeconds / (trialOutputCount * 60) per output, with the remainder kept as a
     * numerator. Example: at 10 per minute, 60 s and 20 outputs the denominator is 1200. The first
     * output owes (1199 + 600) / 1200 = 1 and keeps 599; the second owes 0 and keeps 1199. So one
     * item is taken every two outputs, on the first of each pair.
     */
    private InputPayment inputPaymentForOutput(ItemStack template, int outputCount) {
        Map<ResourceLocation, Integer> inputs = TrialTemplateData.inputsPerMinute(template);
        if (inputs.isEmpty() || outputCount <= 0) {
            return new InputPayment(Map.of(), Map.of(), true);
        }
        int trialOutputCount = TrialTemplateData.outputCount(template);
        int trialSeconds = TrialTemplateData.trialSeconds(template);
        long denominator = trialOutputCount * 60L;
        // Inputs on a template with no outputs or no duration cannot be priced, so the payment is
        // invalid.
        if (denominator <= 0 || trialSeconds <= 0) {
            return new InputPayment(Map.of(), Map.of(), false);
        }

        Map<ResourceLocation, Integer> required = new LinkedHashMap<>();
        Map<ResourceLocation, Long> nextRemainders = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Integer> entry : inputs.entrySet()) {
            ResourceLocation item = entry.getKey();
            int perMinute = entry.getValue();
            // Non-positive rates are skipped and get no remainder entry.
            if (perMinute <= 0) {
                continue;
            }
            // A negative stored remainder is read as 0.
            long previousRemainder = inputDebtRemainders.containsKey(item)
                    ? Math.max(0, inputDebtRemainders.get(item))
                    : denominator - 1;
            long debt = previousRemainder + (long)outputCount * perMinute * trialSeconds;
            long requiredAmount = debt / denominator;
            long nextRemainder = debt % denominator;
            if (requiredAmount > Integer.MAX_VALUE) {
                return new InputPayment(Map.of(), Map.of(), false);
            }
            // Inputs that owe nothing this time still record their new remainder.
            if (requiredAmount > 0) {
                required.merge(item, (int)requiredAmount, Integer::sum);
            }
            nextRemainders.put(item, nextRemainder);
        }
        return new InputPayment(required, nextRemainders, true);
    }

    /**
     * Returns early when status, message and blocked flag are all unchanged; the output stack is
     * read every tick, so without this each read would log and resend.
     */
    private void setProductionStatus(String status, Map<ResourceLocation, Integer> missingInputs, boolean blocked) {
        String missingMessage = formatMissingInputs(missingInputs);
        if (productionStatusMessage.equals(status)
                && missingInputsMessage.equals(missingMessage)
                && blockedByMissingInputs == blocked) {
            return;
        }
        RuntimeExportLogger.log("TEMPLATE_PRODUCER", "status pos=" + RuntimeExportLogger.describePos(worldPosition)
                + " template=" + RuntimeExportLogger.describeItem(templateContainer.getItem(TEMPLATE_SLOT))
                + " status=" + status
                + " blocked=" + blocked
                + " missing=" + missingMessage);
        productionStatusMessage = status;
        missingInputsMessage = missingMessage;
        blockedByMissingInputs = blocked;
        setChangedAndSync();
    }

    /**
     * Joins the entries in map order as the item's display name, " x" and the amount, separated by
     * commas.
     */
    private static String formatMissingInputs(Map<ResourceLocation, Integer> missingInputs) {
        if (missingInputs.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        missingInputs.forEach((item, amount) -> {
            if (!builder.isEmpty()) {
                builder.append(", ");
            }
            builder.append(TrialTemplateData.itemDisplayName(item))
                    .append(" x")
                    .append(amount);
        });
        return builder.toString();
    }

    /**
     * Null or negative entries are left out; loading skips the same, plus ids that do not parse.
     */
    private ListTag saveInputDebtRemainders() {
        ListTag list = new ListTag();
        inputDebtRemainders.forEach((item, remainder) -> {
            if (item == null || remainder == null || remainder < 0) {
                return;
            }
            CompoundTag tag = new CompoundTag();
            tag.putString("Item", item.toString());
            tag.putLong("Remainder", remainder);
            list.add(tag);
        });
        return list;
    }

    private void loadInputDebtRemainders(ListTag list) {
        inputDebtRemainders.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation item = ResourceLocation.tryParse(tag.getString("Item"));
            long remainder = tag.getLong("Remainder");
            if (item != null && remainder >= 0) {
                inputDebtRemainders.put(item, remainder);
            }
        }
    }

    /**
     * Receive-only buffer sized by the current template; energy leaves only through output
     * payments, so extraction always returns 0.
     */
    private final class EnergyBufferStorage implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int capacity = getEnergyCapacity();
            if (capacity <= 0 || maxReceive <= 0) {
                return 0;
            }
            // Accepts up to the free room. Example: capacity 1000 with 950 stored takes 50 of an
            // offered 200.
            int accepted = Math.min(maxReceive, capacity - storedEnergy);
            if (!simulate && accepted > 0) {
                storedEnergy += accepted;
                setChangedAndSync();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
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

    /**
     * requiredEnergy is the whole FE owed now and nextRemainder the carried numerator; valid is
     * false only when the cost overflows an int.
     */
    private record EnergyPayment(int requiredEnergy, long nextRemainder, boolean valid) {
    }

    /**
     * required lists only positive amounts, and nextRemainders covers every input with a positive
     * rate; valid is false when the template cannot price inputs or an amount overflows an int.
     */
    private record InputPayment(Map<ResourceLocation, Integer> required, Map<ResourceLocation, Long> nextRemainders, boolean valid) {
    }
}
