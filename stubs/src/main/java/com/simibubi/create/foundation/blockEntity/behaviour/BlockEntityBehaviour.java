// Stand-in for Create's BlockEntityBehaviour (host not served): the base type only.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Unlike Create's behaviours, these have no getType key to look them up by.
 */
public abstract class BlockEntityBehaviour {
    public SmartBlockEntity blockEntity;

    public BlockEntityBehaviour(SmartBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    public void initialize() {
    }

    public void tick() {
    }

    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }
}
