// Stand-in for Create's GeneratingKineticBlockEntity (host not served): a rotation source whose
// generated speed reaches its network when updateGeneratedRotation() is called.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GeneratingKineticBlockEntity extends KineticBlockEntity {
    protected boolean reActivateSource;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (reActivateSource) {
            reActivateSource = false;
            updateGeneratedRotation();
        }
    }

    public void updateGeneratedRotation() {
        if (level == null || level.isClientSide) {
            return;
        }
        rebuildNetwork();
        sendData();
    }
}
