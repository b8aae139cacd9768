/*
 * Backs the screen of an item input source. It has one template slot on the block entity's
 * container, the player's inventory, and two synced integers: the rate in items per minute and a
 * flag for per-minute display. Rate buttons send a signed step to the block entity together with
 * the current display mode, and two further buttons switch that mode. The synced rate is per
 * minute in both modes, and per-second display divides it by 60. Preview output and status text
 * come from the block entity reference, not from data slots.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.block.entity.ItemInputSourceBlockEntity;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.ItemStack;

public class ItemInputSourceMenu extends AbstractContainerMenu {
    public static final int BUTTON_RATE_MINUS_60 = 0;
    public static final int BUTTON_RATE_MINUS_10 = 1;
    public static final int BUTTON_RATE_MINUS_1 = 2;
    public static final int BUTTON_RATE_PLUS_1 = 3;
    public static final int BUTTON_RATE_PLUS_10 = 4;
    public static final int BUTTON_RATE_PLUS_60 = 5;
    public static final int BUTTON_UNIT_PER_MINUTE = 6;
    public static final int BUTTON_UNIT_PER_SECOND = 7;

    /**
     * Slot 0 is the template slot, 1 to 27 the main inventory and 28 to 36 the hotbar; HOTBAR_END
     * is one past the last slot.
     */
    private static final int PLAYER_INV_START = 1;
    private static final int PLAYER_INV_END = 28;
    private static final int HOTBAR_START = 28;
    private static final int HOTBAR_END = 37;

    private final Container container;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final ItemInputSourceBlockEntity blockEntity;

    public ItemInputSourceMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (ItemInputSourceBlockEntity) null);
    }

    public ItemInputSourceMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, buf == null ? null : findBlockEntity(inventory, buf.readBlockPos()));
    }

    public ItemInputSourceMenu(int containerId, Inventory inventory, ItemInputSourceBlockEntity blockEntity) {
        super(ModMenus.ITEM_INPUT_SOURCE.get(), containerId);
        this.blockEntity = blockEntity;
        // With no block entity the slot is backed by a new one-slot SimpleContainer, so the slot
        // layout stays the same.
        this.container = blockEntity == null ? new SimpleContainer(1) : blockEntity.getContainer();
        this.data = createData(inventory, blockEntity);
        this.access = blockEntity == null || blockEntity.getLevel() == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos());

        // Accepts any certified template at pixel 17, 24; since getMaxStackSize is not overridden,
        // the container's own stack limit applies.
        this.addSlot(new Slot(this.container, ItemInputSourceBlockEntity.TEMPLATE_SLOT, 17, 24) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return TrialTemplateData.isCertifiedItemTemplate(stack);
            }
        });
        this.addPlayerInventory(inventory);
        this.addDataSlots(this.data);
    }

    public int getRatePerMinute() {
        return this.data.get(0);
    }

    public boolean isRatePerMinuteMode() {
        return this.data.get(1) != 0;
    }

    /**
     * Example: 90 per minute in per-second mode gives 90 / 60.0 = 1.5, which is passed to
     * formatDecimal before the per-second suffix; in per-minute mode the integer 90 is shown with
     * the per-minute suffix.
     */
    public String getRateDisplayText() {
        if (this.isRatePerMinuteMode()) {
            return this.getRatePerMinute() + "/分钟";
        }
        return TrialTemplateData.formatDecimal(this.getRatePerMinute() / 60.0D) + "/秒";
    }

    public String getRateUnitLabel() {
        return this.isRatePerMinuteMode() ? "每分钟" : "每秒";
    }

    public ItemStack getPreviewOutput() {
        return this.blockEntity == null ? ItemStack.EMPTY : this.blockEntity.getPreviewOutput();
    }

    public String getStatusMessage() {
        return this.blockEntity == null ? "" : this.blockEntity.getStatusMessage();
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (this.blockEntity == null) {
            return false;
        }
        // Ids 0 to 5 become steps of 60, 10 or 1 in either direction; ids 6 and 7 map to 0 here
        // and fall through to the mode checks below.
        int delta = switch (buttonId) {
            case BUTTON_RATE_MINUS_60 -> -60;
            case BUTTON_RATE_MINUS_10 -> -10;
            case BUTTON_RATE_MINUS_1 -> -1;
            case BUTTON_RATE_PLUS_1 -> 1;
            case BUTTON_RATE_PLUS_10 -> 10;
            case BUTTON_RATE_PLUS_60 -> 60;
            default -> 0;
        };
        if (delta != 0) {
            // The mode passed along comes from data slot 1, which on the server reads the block
            // entity's live mode.
            this.blockEntity.adjustRate(delta, this.isRatePerMinuteMode());
            return true;
        }
        if (buttonId == BUTTON_UNIT_PER_MINUTE) {
            this.blockEntity.setRateMode(true);
            return true;
        }
        if (buttonId == BUTTON_UNIT_PER_SECOND) {
            this.blockEntity.setRateMode(false);
            return true;
        }
        // Any id outside 0 to 7 changes nothing and is reported as unhandled.
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack copy = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return copy;
        }

        ItemStack stored = slot.getItem();
        copy = stored.copy();

        // The reverse flag fills from the hotbar end first when a template is taken out of slot 0.
        if (index < PLAYER_INV_START) {
            if (!this.moveItemStackTo(stored, PLAYER_INV_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (TrialTemplateData.isCertifiedItemTemplate(stored)) {
            // The range 0 to 1 is the template slot alone; moveItemStackTo checks mayPlace again
            // before placing.
            if (!this.moveItemStackTo(stored, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Stacks that are not certified templates are not moved between inventory and hotbar
            // either.
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks the stack in place; an emptied source slot is cleared, otherwise
        // it is marked changed so its container sees the new count.
        if (stored.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.ITEM_INPUT_SOURCE.get());
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Inventory indices 9 to 35 form the main grid, for example row 2, col 0 gives
                // index 27 at x 8, y 120; the hotbar at y 142 uses indices 0 to 8.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    private static ItemInputSourceBlockEntity findBlockEntity(Inventory inventory, BlockPos pos) {
        return inventory.player.level().getBlockEntity(pos) instanceof ItemInputSourceBlockEntity blockEntity
                ? blockEntity
                : null;
    }

    /**
     * A missing block entity and the client side both get a two-slot SimpleContainerData filled by
     * sync; only the server with a block entity reads live values.
     */
    private static ContainerData createData(Inventory inventory, ItemInputSourceBlockEntity blockEntity) {
        if (blockEntity == null) {
            return new SimpleContainerData(2);
        }
        // The client side only holds plain slots that are filled by data sync.
        if (inventory.player.level().isClientSide) {
            return new SimpleContainerData(2);
        }
        return new SourceData(blockEntity);
    }

    private static final class SourceData implements ContainerData {
        private final ItemInputSourceBlockEntity blockEntity;

        private SourceData(ItemInputSourceBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            if (index == 0) {
                return this.blockEntity.getRatePerMinute();
            }
            if (index == 1) {
                // The boolean mode is stored as 1 or 0 because data slots carry integers;
                // isRatePerMinuteMode treats any nonzero value as true.
                return this.blockEntity.isRatePerMinuteMode() ? 1 : 0;
            }
            return 0;
        }

        /**
         * Writes are ignored because the server-side values come only from the block entity.
         */
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
