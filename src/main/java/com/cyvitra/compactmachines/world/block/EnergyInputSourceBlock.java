/*
 * Ties the energy input source into the shared machine block: placing it creates an
 * EnergyInputSourceBlockEntity, using it opens that entity's menu through the base class, and
 * removing it drops nothing because dropStoredItems keeps the base class's empty default.
 */
package com.cyvitra.compactmachines.world.block;

import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.block.entity.EnergyInputSourceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Feeds energy into neighbours at a set rate. It keeps no items, so nothing drops.
 */
public class EnergyInputSourceBlock extends AbstractMachineBlock {
    public EnergyInputSourceBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnergyInputSourceBlockEntity(pos, state);
    }

    /**
     * Only the server ticks this block entity.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper hands serverTick over only when the requested type is the registered
        // energy input source type; any other type gets null, so no ticker runs for it.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.ENERGY_INPUT_SOURCE.get(), EnergyInputSourceBlockEntity::serverTick);
    }
}
