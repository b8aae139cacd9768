// Stand-in for Create's SmartBlockEntity (host not served): behaviours, first-tick initialize, and
// write/read(tag, registries, clientPacket) behind the host's save, load and update tag.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private final List<BlockEntityBehaviour> behaviours = new ArrayList<>();
    private boolean initialized;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        addBehaviours(behaviours);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    public void initialize() {
        behaviours.forEach(BlockEntityBehaviour::initialize);
    }

    /** Called by the block's ticker; the first tick with a level initializes. */
    public void tick() {
        // This tick only initializes once and ticks the behaviours, whereas Create's
        // SmartBlockEntity also runs a lazy tick at a set interval.
        if (!initialized && level != null) {
            initialized = true;
            initialize();
        }
        behaviours.forEach(BlockEntityBehaviour::tick);
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        behaviours.forEach(behaviour -> behaviour.write(tag, registries, clientPacket));
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        behaviours.forEach(behaviour -> behaviour.read(tag, registries, clientPacket));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        read(packet.getTag(), registries, true);
    }

    /** Sends this block entity's update tag to clients. */
    public void sendData() {
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, 2);
        }
    }
}
