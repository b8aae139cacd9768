// Stand-in for Create's BeltBlockEntity (host not served): a kinetic block entity holding the items
// on the belt in its `inventory`.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BeltBlockEntity extends KineticBlockEntity {
    protected BeltInventory inventory;

    public BeltBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        inventory = new BeltInventory(this);
    }

    public BeltInventory getInventory() {
        return inventory;
    }
}
