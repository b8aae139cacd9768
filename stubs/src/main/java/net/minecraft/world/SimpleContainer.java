// Stand-in for Minecraft's SimpleContainer (host not served): a fixed list of stacks, saved as a tag list.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = getItem(slot).split(amount);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    /**
     * Does nothing in this stub; Minecraft's SimpleContainer notifies its listeners here.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    /** Loads slot by slot; tags carry their slot index. */
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, ItemStack.EMPTY);
        }
        for (int i = 0; i < list.size(); i++) {
            var tag = list.getCompound(i);
            // This stub reads and writes a slot index for each stack; Minecraft's SimpleContainer
            // saves the stacks without one and refills the container in order.
            int slot = tag.getInt("Slot");
            if (slot >= 0 && slot < items.size()) {
                items.set(slot, ItemStack.parseOptional(registries, tag));
            }
        }
    }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                var tag = (net.minecraft.nbt.CompoundTag) items.get(slot).save(registries);
                tag.putInt("Slot", slot);
                list.add(tag);
            }
        }
        return list;
    }

}
