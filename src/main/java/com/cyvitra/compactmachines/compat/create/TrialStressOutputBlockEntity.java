package com.cyvitra.compactmachines.compat.create;

import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.CompactRoomScanner;
import com.cyvitra.compactmachines.world.menu.TrialStressOutputMenu;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;
import com.cyvitra.compactmachines.world.trial.TrialStateAwareBlockEntity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rotation source for trial rooms. In a compact world it turns only while the trial runs in its
 * room, so a factory is measured under load but stands still while it is built.
 */
public class TrialStressOutputBlockEntity extends GeneratingKineticBlockEntity
    implements MenuProvider, TrialStateAwareBlockEntity {
    private static final int DEFAULT_SPEED = 64;
    /**
     * Capacity per unit of speed. The network's capacity is this times the speed, e.g. 16384 at
     * 64 gives 1048576, so a trial room is not limited by its source.
     */
    private static final float STRESS_CAPACITY = 16384.0F;

    private int configuredSpeed = DEFAULT_SPEED;
    private boolean reversed;
    /**
     * The generated speed last handed to the network. NaN never compares equal, so the first
     * server tick after placing or loading always updates the rotation.
     */
    private float lastGeneratedSpeed = Float.NaN;

    public TrialStressOutputBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRIAL_STRESS_OUTPUT.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        // An unforced refresh runs each tick so that a trial starting or ending reaches the
        // network even when no refresh was sent for this room. It only updates on a change.
        refreshGeneratedRotation(false);
    }

    @Override
    public float getGeneratedSpeed() {
        if (!isActiveNow()) {
            return 0.0F;
        }
        return reversed ? -configuredSpeed : configuredSpeed;
    }

    @Override
    public float calculateAddedStressCapacity() {
        lastCapacityProvided = STRESS_CAPACITY;
        return STRESS_CAPACITY;
    }

    public int getConfiguredSpeed() {
        return configuredSpeed;
    }

    public void setConfiguredSpeed(int speed) {
        if (speed == configuredSpeed) {
            return;
        }
        configuredSpeed = speed;
        setChanged();
        refreshGeneratedRotation(true);
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        if (reversed == this.reversed) {
            return;
        }
        this.reversed = reversed;
        setChanged();
        refreshGeneratedRotation(true);
    }

    /**
     * The rule of StressTemplateProducerBlockEntity.canUseStressNow: outside compact worlds it is
     * always on; inside, only while the trial runs at this position. Clients cannot query the
     * trial state, so there a compact world reads as off.
     */
    public boolean isActiveNow() {
        if (configuredSpeed <= 0 || level == null) {
            return false;
        }
        if (level instanceof ServerLevel serverLevel) {
            return !CompactRoomScanner.isCompactWorld(serverLevel) || CompactTrialState.isTrialRunning(serverLevel, worldPosition);
        }
        return !CompactRoomScanner.isCompactWorld(level);
    }

    public int getDisplayedStress() {
        return Math.max(0, Math.round(stress));
    }

    public int getDisplayedCapacity() {
        return Math.max(0, Math.round(capacity));
    }

    @Override
    public void onTrialStateChanged() {
        refreshGeneratedRotation(true);
    }

    /**
     * Server only. updateGeneratedRotation moves the network to the new speed and capacity, and
     * sends the change to clients.
     */
    private void refreshGeneratedRotation(boolean force) {
        if (!(level instanceof ServerLevel)) {
            return;
        }
        float generated = getGeneratedSpeed();
        if (!force && Float.compare(generated, lastGeneratedSpeed) == 0) {
            return;
        }
        lastGeneratedSpeed = generated;
        updateGeneratedRotation();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.trial_stress_output");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TrialStressOutputMenu(containerId, inventory, this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("ConfiguredSpeed", configuredSpeed);
        tag.putBoolean("Reversed", reversed);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        configuredSpeed = tag.contains("ConfiguredSpeed") ? tag.getInt("ConfiguredSpeed") : DEFAULT_SPEED;
        reversed = tag.getBoolean("Reversed");
        if (!clientPacket) {
            // On a world load the next tick hands the saved speed to the network again.
            lastGeneratedSpeed = Float.NaN;
        }
    }
}
