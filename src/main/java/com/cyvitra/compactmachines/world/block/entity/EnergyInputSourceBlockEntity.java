/*
 * A configurable energy source. Each server tick it fills an internal buffer at outputPerTick,
 * then pushes up to that rate into neighbouring energy storages. Neighbours can also pull energy
 * through sourceEnergy. Output is allowed everywhere outside the compact world. Inside it, output
 * is allowed only while CompactTrialState reports a trial running at this position. Otherwise the
 * buffer is emptied. The rate, buffer and status text are saved and sent to clients through the
 * same NBT tag.
 */
package com.cyvitra.compactmachines.world.block.entity;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.CompactRoomScanner;
import com.cyvitra.compactmachines.world.menu.EnergyInputSourceMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class EnergyInputSourceBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * The upper limit for outputPerTick. It is applied both when the rate is adjusted and when it
     * is loaded.
     */
    private static final int MAX_OUTPUT_PER_TICK = 100_000;
    /**
     * The default of 20 also applies when saved data has no OutputPerTick key.
     */
    private int outputPerTick = 20;
    /**
     * Kept between 0 and getBufferCapacity. It shrinks when the rate is lowered.
     */
    private int bufferedEnergy;
    private String statusMessage = "";
    private final IEnergyStorage sourceEnergy = new SourceEnergyStorage();

    public EnergyInputSourceBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.ENERGY_INPUT_SOURCE.get(), pos, blockState);
    }

    /**
     * The buffer is refilled before energy is pushed, so energy added in a tick can leave in that
     * same tick. For example, at rate 20 with an empty buffer, the refill makes 20 and the push
     * can send all 20.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, EnergyInputSourceBlockEntity blockEntity) {
        blockEntity.refillBuffer();
        blockEntity.pushEnergyToNeighbors();
    }

    public IEnergyStorage getSourceEnergy() {
        return this.sourceEnergy;
    }

    public int getOutputPerTick() {
        return this.outputPerTick;
    }

    public int getBufferedEnergy() {
        return this.bufferedEnergy;
    }

    /**
     * The capacity scales with the rate. At rate 0 it is 0, and nothing is ever buffered.
     */
    public int getBufferCapacity() {
        return this.outputPerTick * TrialTemplateData.TICKS_PER_SECOND;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    /**
     * Clamps the new rate to the range 0 to 100,000. For example, 20 with a delta of -50 gives 0,
     * and 99,990 with a delta of +100 gives 100,000. When the clamped value equals the current
     * rate there is no log entry and no sync.
     */
    public void adjustOutputPerTick(int delta) {
        int updated = Math.max(0, Math.min(MAX_OUTPUT_PER_TICK, this.outputPerTick + delta));
        if (updated == this.outputPerTick) {
            return;
        }

        this.outputPerTick = updated;
        // Trims the buffer to the new, possibly smaller capacity so the buffer never exceeds its
        // limit.
        this.bufferedEnergy = Math.min(this.bufferedEnergy, this.getBufferCapacity());
        this.statusMessage = "输出速率: " + this.outputPerTick + " FE/t";
        RuntimeExportLogger.log("ENERGY_INPUT_SOURCE", "adjust_output pos=" + RuntimeExportLogger.describePos(this.worldPosition)
                + " delta=" + delta
                + " output_per_tick=" + this.outputPerTick
                + " buffered=" + this.bufferedEnergy);
        this.setChangedAndSync();
    }

    private void refillBuffer() {
        // When output is not allowed, the buffer is emptied and the status cleared once, also when
        // a neighbour had drained the buffer while it was outputting. Later idle ticks send nothing.
        if (!this.canOutputNow()) {
            if (this.bufferedEnergy != 0 || this.statusMessage.startsWith("输出中")) {
                this.bufferedEnergy = 0;
                this.statusMessage = "";
                this.setChangedAndSync();
            }
            return;
        }

        // Adds at most one tick of output and never goes past capacity. For example, with capacity
        // 400, 390 buffered and rate 20, the target is 400, so only 10 is added. A full buffer
        // leaves the target unchanged, which skips the sync.
        int target = Math.min(this.getBufferCapacity(), this.bufferedEnergy + this.outputPerTick);
        if (target != this.bufferedEnergy) {
            this.bufferedEnergy = target;
            // The rate message is set only when the status is blank, so an existing outputting
            // message is not overwritten.
            if (this.statusMessage.isBlank()) {
                this.statusMessage = "输出速率: " + this.outputPerTick + " FE/t";
            }
            this.setChangedAndSync();
        }
    }

    /**
     * Spreads at most outputPerTick across all neighbours in each tick. Sides are tried in
     * Direction.values() order, so earlier sides are filled first. For example, with rate 20, if
     * the side below accepts 15, the next side is offered only 5.
     */
    private void pushEnergyToNeighbors() {
        if (!(this.level instanceof ServerLevel serverLevel) || this.bufferedEnergy <= 0 || this.outputPerTick <= 0) {
            return;
        }

        int remainingThisTick = this.outputPerTick;
        int totalPushed = 0;
        for (Direction direction : Direction.values()) {
            if (remainingThisTick <= 0 || this.bufferedEnergy <= 0) {
                break;
            }

            BlockPos neighborPos = this.worldPosition.relative(direction);
            // The capability is requested on the neighbour's face that touches this block.
            IEnergyStorage target = getNeighborEnergyStorage(serverLevel, neighborPos, direction.getOpposite());
            if (target == null || !target.canReceive()) {
                continue;
            }

            int offered = Math.min(remainingThisTick, this.bufferedEnergy);
            int accepted = target.receiveEnergy(offered, false);
            if (accepted > 0) {
                remainingThisTick -= accepted;
                this.bufferedEnergy -= accepted;
                totalPushed += accepted;
            }
        }

        // Status and sync change only when energy actually moved. A tick with no takers leaves the
        // previous message in place.
        if (totalPushed > 0) {
            this.statusMessage = "输出中: " + totalPushed + " FE/t";
            this.setChangedAndSync();
        }
    }

    /**
     * Client levels never output. Levels outside the compact world always may. Inside the compact
     * world, output depends on the trial state at this block's position.
     */
    private boolean canOutputNow() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!CompactRoomScanner.isCompactWorld(serverLevel)) {
            return true;
        }
        return CompactTrialState.isTrialRunning(serverLevel, this.worldPosition);
    }

    private void setChangedAndSync() {
        this.setChanged();
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        BlockState state = this.getBlockState();
        this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Looks up NeoForge's block energy capability and Level.getCapability through reflection on
     * every call, which happens once per side per tick. Any reflection failure, or a result that
     * is not an IEnergyStorage, is treated as no storage on that side.
     */
    private static IEnergyStorage getNeighborEnergyStorage(ServerLevel level, BlockPos pos, Direction accessSide) {
        try {
            Class<?> capabilitiesClass = Class.forName("net.neoforged.neoforge.capabilities.Capabilities$EnergyStorage");
            Object blockCapability = capabilitiesClass.getField("BLOCK").get(null);
            Class<?> blockCapabilityType = Class.forName("net.neoforged.neoforge.capabilities.BlockCapability");
            Object result = level.getClass().getMethod("getCapability", blockCapabilityType, BlockPos.class, Object.class)
                    .invoke(level, blockCapability, pos, accessSide);
            return result instanceof IEnergyStorage energyStorage ? energyStorage : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.energy_input_source");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new EnergyInputSourceMenu(id, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("OutputPerTick", this.outputPerTick);
        tag.putInt("BufferedEnergy", this.bufferedEnergy);
        tag.putString("StatusMessage", this.statusMessage);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getInt returns 0 for a missing key, so the containsKey check that follows restores the
        // default of 20 instead.
        this.outputPerTick = Math.max(0, Math.min(MAX_OUTPUT_PER_TICK, tag.getInt("OutputPerTick")));
        if (!tag.contains("OutputPerTick")) {
            this.outputPerTick = 20;
        }
        // Clamped after outputPerTick is loaded, because the capacity is derived from the rate.
        this.bufferedEnergy = Math.max(0, Math.min(this.getBufferCapacity(), tag.getInt("BufferedEnergy")));
        this.statusMessage = tag.getString("StatusMessage");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The capability face that other blocks see. It reads and changes the outer block's buffer and
     * status directly, and it never accepts energy.
     */
    private final class SourceEnergyStorage implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Pulls follow the same trial and dimension rule as pushes, so nothing can be drained
            // while output is disallowed.
            if (!canOutputNow()) {
                return 0;
            }

            // A negative request counts as 0. Simulated calls report the amount without changing
            // the buffer or the status.
            int extracted = Math.min(Math.max(0, maxExtract), bufferedEnergy);
            if (simulate || extracted <= 0) {
                return extracted;
            }

            bufferedEnergy -= extracted;
            // Unlike the per-tick push message, this status shows the amount taken by a single
            // pull.
            statusMessage = "输出中: " + extracted + " FE";
            setChangedAndSync();
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            return bufferedEnergy;
        }

        @Override
        public int getMaxEnergyStored() {
            return getBufferCapacity();
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    }
}
