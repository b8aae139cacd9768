// Stand-in for Create's BeltInventory (host not served): the items riding a belt and the ones held
// in place on it.
package com.simibubi.create.content.kinetics.belt.transport;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class BeltInventory {
    final BeltBlockEntity belt;
    final List<ItemStack> items = new ArrayList<>();
    final List<ItemStack> held = new ArrayList<>();

    public BeltInventory(BeltBlockEntity belt) {
        this.belt = belt;
    }

    public void addItem(ItemStack stack) {
        items.add(stack);
        belt.setChanged();
    }

    public void addHeldItem(ItemStack stack) {
        held.add(stack);
        belt.setChanged();
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public List<ItemStack> getHeldItems() {
        return held;
    }

    public void clear() {
        items.clear();
        held.clear();
        belt.setChanged();
    }

    public void clearContent() {
        clear();
    }

    /** Drops everything on the belt into the world at the belt. */
    public void ejectAll() {
        if (belt.getLevel() != null) {
            for (ItemStack stack : items) {
                Block.popResource(belt.getLevel(), belt.getBlockPos(), stack);
            }
            for (ItemStack stack : held) {
                Block.popResource(belt.getLevel(), belt.getBlockPos(), stack);
            }
        }
        clear();
    }
}
