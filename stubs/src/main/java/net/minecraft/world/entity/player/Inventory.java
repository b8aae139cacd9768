// Stand-in for Minecraft's player Inventory (host not served): 36 main slots, armour and offhand.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        return compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::isEmpty));
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return slot >= 0 ? list.get(slot) : ItemStack.EMPTY;
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return getItem(slot).split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /** Merges into matching stacks, then empty main slots; the stack keeps what did not fit. */
    public boolean add(ItemStack stack) {
        // Only the 36 main slots are searched, in index order; when merging, the host's add tries
        // the selected slot and the offhand first.
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
                ItemStack present = items.get(slot);
                if (pass == 0 && !present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                    int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                    present.grow(Math.max(0, moved));
                    stack.shrink(Math.max(0, moved));
                } else if (pass == 1 && present.isEmpty()) {
                    items.set(slot, stack.split(stack.getMaxStackSize()));
                }
            }
        }
        return stack.getCount() < before;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    /** What does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        // The sendPacket flag is ignored here; in the host, a true value sends the changed slot to
        // the client.
        add(stack);
        if (!stack.isEmpty()) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack.copy()));
            stack.setCount(0);
        }
    }

    public int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                count += stack.is(item) ? stack.getCount() : 0;
            }
        }
        return count;
    }

    /**
     * Does nothing here; the host's version counts each change in the inventory's change counter.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        compartments.forEach(NonNullList::clear);
    }
}
