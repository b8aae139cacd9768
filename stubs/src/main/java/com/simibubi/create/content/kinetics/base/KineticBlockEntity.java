// Stand-in for Create's KineticBlockEntity (host not served): speed, stress and capacity of the
// network of adjacent kinetic block entities, rebuilt as they tick.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity {
    protected float speed;
    protected float stress;
    protected float capacity;
    protected boolean overStressed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;
    private KineticNetwork network;
    // Set when another member rebuilt the network since this one last ticked, so one rebuild a
    // tick serves the whole network.
    private boolean networkFresh;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) {
            return;
        }
        if (networkFresh) {
            networkFresh = false;
            return;
        }
        rebuildNetwork();
    }

    /** Stress per unit of speed this block draws; none unless a subclass says so. */
    public float calculateStressApplied() {
        lastStressApplied = 0.0F;
        return 0.0F;
    }

    /** Capacity per unit of speed this block adds as a source; none unless a subclass says so. */
    public float calculateAddedStressCapacity() {
        lastCapacityProvided = 0.0F;
        return 0.0F;
    }

    public float getGeneratedSpeed() {
        return 0.0F;
    }

    public boolean isSource() {
        return getGeneratedSpeed() != 0.0F;
    }

    /** The network's speed, or 0 while overstressed. */
    public float getSpeed() {
        return overStressed ? 0.0F : getTheoreticalSpeed();
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public KineticNetwork getOrCreateNetwork() {
        if (network == null && level != null && !level.isClientSide) {
            rebuildNetwork();
        }
        if (network == null) {
            // No source is connected: a network of this block alone, turning at speed 0.
            network = new KineticNetwork();
            network.members.put(this, lastStressApplied);
        }
        return network;
    }

    public void onSpeedChanged(float previousSpeed) {
        setChanged();
    }

    /** Called by the network with its capacity, stress and size. */
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        boolean wasOverStressed = overStressed;
        boolean changed = capacity != maxStress || stress != currentStress;
        capacity = maxStress;
        stress = currentStress;
        overStressed = maxStress < currentStress;
        if (changed || wasOverStressed != overStressed) {
            setChanged();
            sendData();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putDouble("Speed", speed);
        if (network != null) {
            CompoundTag networkTag = new CompoundTag();
            networkTag.putDouble("Stress", stress);
            networkTag.putDouble("Capacity", capacity);
            tag.put("Network", networkTag);
        }
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = (float) tag.getDouble("Speed");
        CompoundTag networkTag = tag.getCompound("Network");
        stress = (float) networkTag.getDouble("Stress");
        capacity = (float) networkTag.getDouble("Capacity");
        overStressed = capacity < stress;
        super.read(tag, registries, clientPacket);
    }

    /**
     * Finds every kinetic block entity connected to this one through neighbouring kinetic block
     * entities, gives them the speed of the fastest source among them, and shares one network.
     * Without a source they stop and have no network.
     */
    void rebuildNetwork() {
        List<KineticBlockEntity> connected = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        seen.add(worldPosition);
        open.add(worldPosition);
        while (!open.isEmpty()) {
            BlockPos pos = open.poll();
            BlockEntity blockEntity = pos.equals(worldPosition) ? this : level.getBlockEntity(pos);
            if (!(blockEntity instanceof KineticBlockEntity kinetic)) {
                continue;
            }
            connected.add(kinetic);
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                if (seen.add(next)) {
                    open.add(next);
                }
            }
        }

        KineticBlockEntity fastest = null;
        for (KineticBlockEntity kinetic : connected) {
            if (kinetic.isSource() && (fastest == null || Math.abs(kinetic.getGeneratedSpeed()) > Math.abs(fastest.getGeneratedSpeed()))) {
                fastest = kinetic;
            }
        }
        float newSpeed = fastest == null ? 0.0F : fastest.getGeneratedSpeed();
        KineticNetwork newNetwork = fastest == null ? null : new KineticNetwork();

        float[] previousSpeeds = new float[connected.size()];
        for (int i = 0; i < connected.size(); i++) {
            KineticBlockEntity kinetic = connected.get(i);
            previousSpeeds[i] = kinetic.speed;
            kinetic.speed = newSpeed;
            kinetic.network = newNetwork;
            kinetic.networkFresh = kinetic != this;
        }
        if (newNetwork != null) {
            for (KineticBlockEntity kinetic : connected) {
                newNetwork.members.put(kinetic, kinetic.calculateStressApplied());
                if (kinetic.isSource()) {
                    newNetwork.sources.put(kinetic, kinetic.calculateAddedStressCapacity());
                }
            }
            newNetwork.sync();
        } else {
            for (KineticBlockEntity kinetic : connected) {
                kinetic.updateFromNetwork(0.0F, 0.0F, 0);
            }
        }
        for (int i = 0; i < connected.size(); i++) {
            KineticBlockEntity kinetic = connected.get(i);
            if (previousSpeeds[i] != kinetic.speed) {
                kinetic.onSpeedChanged(previousSpeeds[i]);
                kinetic.sendData();
            }
        }
    }
}
