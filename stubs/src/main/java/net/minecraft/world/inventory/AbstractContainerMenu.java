// Stand-in for Minecraft's AbstractContainerMenu (host not served): slots, carried stack, clicks,
// shift-moves and data slots, copied to the paired client menu on broadcastChanges.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private AbstractContainerMenu remote;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
            && player.level() == level
            && player.blockPosition().distSqr(pos) <= 64.0, true);
    }

    /** The host pairs each server menu with the client menu built for it. */
    public void setRemote(AbstractContainerMenu remote) {
        this.remote = remote;
    }

    /** Copies slot stacks, the carried stack and the data slots to the client menu. */
    public void broadcastChanges() {
        // Without setRemote nothing is synced; no packets are built, and the paired menu is
        // written directly.
        if (remote == null) {
            return;
        }
        for (int i = 0; i < slots.size() && i < remote.slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(stack, remote.slots.get(i).getItem())) {
                remote.slots.get(i).set(stack.copy());
            }
        }
        remote.carried = carried.copy();
        for (int d = 0; d < dataSlots.size() && d < remote.dataSlots.size(); d++) {
            ContainerData source = dataSlots.get(d);
            ContainerData target = remote.dataSlots.get(d);
            for (int i = 0; i < source.getCount() && i < target.getCount(); i++) {
                target.set(i, source.get(i));
            }
        }
    }

    /** Left (0) or right (1) click with PICKUP, or a shift-click with QUICK_MOVE, as the host handles them. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Any index outside the slots is ignored here, so a click outside the window does not drop
        // the carried stack as it does in the host.
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.remove(amount);
                slot.onTake(player, carried);
            }
        } else if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
            carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack previous = slot.remove(inSlot.getCount());
            slot.set(carried);
            carried = previous;
        }
    }

    /** The host's merge of a stack into a slot range, first into matching stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < endIndex - startIndex && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverseDirection ? endIndex - 1 - k : startIndex + k);
                ItemStack present = slot.getItem();
                if (pass == 0 && stack.isStackable() && !present.isEmpty() && ItemStack.isSameItemSameComponents(stack, present)) {
                    int room = slot.getMaxStackSize(present) - present.getCount();
                    if (room > 0) {
                        int amount = Math.min(room, stack.getCount());
                        stack.shrink(amount);
                        present.grow(amount);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && present.isEmpty() && slot.mayPlace(stack)) {
                    // After filling one empty slot, this goes on into further empty slots, whereas
                    // the host's merge stops at the first empty slot it fills.
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Closing the menu gives the carried stack back to the player. */
    public void removed(Player player) {
        // Runs on every call here; the host does this only on the server side and drops the stack
        // instead when the player is dead or has left.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
