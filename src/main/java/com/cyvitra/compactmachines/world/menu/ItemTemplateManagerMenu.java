/*
 * Menu through which a player picks one item as the selection of an ItemTemplateManagerBlockEntity
 * and takes items from its output slot. The constructor resolves the block entity, which may be
 * null. It wraps the block entity's container and one synced integer, then adds the output slot
 * followed by the 36 player slots. Button ids from the screen are decoded in clickMenuButton into
 * certify, clear, registry-id or inventory-slot actions, and each is forwarded to the block
 * entity. getSelectedPreview turns the synced integer back into an item stack.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.block.entity.ItemTemplateManagerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ItemTemplateManagerMenu extends AbstractContainerMenu {
    /**
     * Button ids form bands: 0 certifies and 95 clears. Ids from 32 up select a player inventory
     * slot. Ids from 100000 up carry a raw item registry id added to that base.
     */
    public static final int BUTTON_CERTIFY = 0;
    public static final int BUTTON_SELECT_ITEM_BASE = 32;
    public static final int BUTTON_CLEAR_SELECTION = 95;
    public static final int BUTTON_GHOST_ITEM_BASE = 100000;

    private static final int MENU_OUTPUT_SLOT = 0;

    /**
     * Menu slot ranges follow the order slots are added: main inventory 1–27, then hotbar 28–36,
     * with each END exclusive.
     */
    private static final int PLAYER_INV_START = 1;
    private static final int PLAYER_INV_END = 28;
    private static final int HOTBAR_START = 28;
    private static final int HOTBAR_END = 37;

    private final Container container;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final ItemTemplateManagerBlockEntity blockEntity;

    public ItemTemplateManagerMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (ItemTemplateManagerBlockEntity) null);
    }

    public ItemTemplateManagerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        // Client path: the opening packet carries the block position, which is looked up in the
        // player's own level. A missing or different block entity yields null and the placeholder
        // setup below.
        this(containerId, inventory, extraData == null ? null : findBlockEntity(inventory, extraData.readBlockPos()));
    }

    public ItemTemplateManagerMenu(int containerId, Inventory inventory, ItemTemplateManagerBlockEntity blockEntity) {
        super(ModMenus.ITEM_TEMPLATE_MANAGER.get(), containerId);
        this.blockEntity = blockEntity;
        // Without a block entity the menu still gets a container of the same size and a one-value
        // data holder, so slot and data-slot counts match the other side.
        this.container = blockEntity != null ? blockEntity.getContainer() : new SimpleContainer(ItemTemplateManagerBlockEntity.CONTAINER_SIZE);
        this.data = blockEntity != null ? new ManagerData(blockEntity) : new SimpleContainerData(1);
        // With no block entity or level this falls back to ContainerLevelAccess.NULL, which
        // carries no position for stillValid to check.
        this.access = blockEntity != null && blockEntity.getLevel() != null
                ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos())
                : ContainerLevelAccess.NULL;

        // The slot index constants above depend on this order: output slot first, player slots
        // after it.
        addSpecialSlots();
        addPlayerInventory(inventory);
        addDataSlots(data);
    }

    public String getStatusMessage() {
        return this.blockEntity != null ? this.blockEntity.getStatusMessage() : "";
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (this.blockEntity == null) {
            return false;
        }
        if (id == BUTTON_CERTIFY) {
            this.blockEntity.certify(player);
            return true;
        }
        if (id == BUTTON_CLEAR_SELECTION) {
            this.blockEntity.setSelectedItem(ItemStack.EMPTY);
            return true;
        }
        // This is checked before the inventory range, so high ids are never read as slot numbers.
        // For example, id 100005 selects the item with registry id 5. An id that resolves to air
        // leaves the selection unchanged but still counts as handled.
        if (id >= BUTTON_GHOST_ITEM_BASE) {
            int itemId = id - BUTTON_GHOST_ITEM_BASE;
            Item item = BuiltInRegistries.ITEM.byId(itemId);
            if (item != null && item != Items.AIR) {
                this.blockEntity.setSelectedItem(new ItemStack(item));
            }
            return true;
        }
        // For example, id 40 reads player inventory slot 8 and stores a copy with count 1. Id 95
        // is matched as clear first, so it never reaches this range.
        if (id >= BUTTON_SELECT_ITEM_BASE && id < BUTTON_SELECT_ITEM_BASE + player.getInventory().getContainerSize()) {
            ItemStack stack = player.getInventory().getItem(id - BUTTON_SELECT_ITEM_BASE);
            if (!stack.isEmpty()) {
                this.blockEntity.setSelectedItem(stack.copyWithCount(1));
            }
            return true;
        }
        return false;
    }

    public ItemStack getSelectedPreview() {
        // Index 0 holds the selected item's numeric registry id. Air or an unknown id gives an
        // empty stack.
        int itemId = this.data.get(0);
        Item item = BuiltInRegistries.ITEM.byId(itemId);
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        // Only the output slot supports shift-click; its stack moves into player slots 1–36,
        // filling from the hotbar end first. Shift-clicking a player slot returns EMPTY and moves
        // nothing.
        if (index == MENU_OUTPUT_SLOT) {
            if (!this.moveItemStackTo(stack, PLAYER_INV_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            return copy;
        }

        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.ITEM_TEMPLATE_MANAGER.get());
    }

    private void addSpecialSlots() {
        this.addSlot(new Slot(this.container, ItemTemplateManagerBlockEntity.OUTPUT_SLOT, 134, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    private static ItemTemplateManagerBlockEntity findBlockEntity(Inventory inventory, BlockPos pos) {
        return inventory.player.level().getBlockEntity(pos) instanceof ItemTemplateManagerBlockEntity blockEntity
                ? blockEntity
                : null;
    }

    /**
     * Exposes the block entity's synced selected item id as data index 0. set ignores writes, so
     * every read goes straight to the block entity.
     */
    private static final class ManagerData implements ContainerData {
        private final ItemTemplateManagerBlockEntity blockEntity;

        private ManagerData(ItemTemplateManagerBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            return index == 0 ? this.blockEntity.getSyncedSelectedItemId() : 0;
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
