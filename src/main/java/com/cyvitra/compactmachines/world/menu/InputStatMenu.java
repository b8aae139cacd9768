/*
 * Backs the screen of a trial input station. It has one sample slot bound to the block entity's
 * input container, the player's 27 inventory and 9 hotbar slots, and fourteen integers synced
 * through data slots. The sample slot admits only a certified item template whose one-item output
 * stack is non-empty and passes TrialItemRules.canSimulate, and shift-click applies the same test.
 * Button presses go unchanged to the block entity, which decides what each id does. Values are
 * read live on the server and mirrored into a plain SimpleContainerData on the client.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.TrialItemRules;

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

public class InputStatMenu extends AbstractContainerMenu {
    public static final int BUTTON_START_BUILD = 0;
    public static final int BUTTON_START_TRIAL = 1;
    public static final int BUTTON_ABORT_TRIAL = 2;
    public static final int BUTTON_REVERT_TO_ITEM_TEMPLATE = 3;

    /**
     * Menu slot layout: index 0 is the sample, 1 to 27 the main inventory and 28 to 36 the hotbar,
     * so HOTBAR_END is 37, one past the last slot.
     */
    private static final int SAMPLE_SLOT = 0;
    private static final int PLAYER_INV_START = 1;
    private static final int PLAYER_INV_END = PLAYER_INV_START + 27;
    private static final int HOTBAR_START = PLAYER_INV_END;
    private static final int HOTBAR_END = HOTBAR_START + 9;

    private final Container sampleContainer;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final InputStatBlockEntity blockEntity;

    public InputStatMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (InputStatBlockEntity) null);
    }

    public InputStatMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, buf == null ? null : findBlockEntity(inventory, buf.readBlockPos()));
    }

    public InputStatMenu(int containerId, Inventory inventory, InputStatBlockEntity blockEntity) {
        super(ModMenus.INPUT_STAT.get(), containerId);
        this.blockEntity = blockEntity;
        // With no block entity the slot is backed by a new two-slot SimpleContainer, of which only
        // index 0 is bound to a slot here.
        this.sampleContainer = blockEntity == null ? new SimpleContainer(2) : blockEntity.getInputContainer();
        // The client keeps plain storage that receives the synced values.
        this.data = blockEntity == null || inventory.player.level().isClientSide
                ? new SimpleContainerData(14)
                : new InputStatContainerData(blockEntity);
        this.access = blockEntity == null || blockEntity.getLevel() == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos());

        // Placed at pixel 52, 28; mayPlace builds the template's one-item output and refuses the
        // stack if that output is empty or cannot be simulated, and getMaxStackSize limits the
        // slot to one template.
        this.addSlot(new Slot(this.sampleContainer, SAMPLE_SLOT, 52, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                if (!TrialTemplateData.isCertifiedItemTemplate(stack)) {
                    return false;
                }
                ItemStack simulated = TrialTemplateData.createItemTemplateOutputStack(stack, 1);
                return !simulated.isEmpty() && TrialItemRules.canSimulate(simulated);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // The player slots must come right after the sample slot for the index constants above to
        // hold; data slots are registered last.
        this.addPlayerInventory(inventory);
        this.addDataSlots(this.data);
    }

    public int getStatus() {
        return this.data.get(0);
    }

    public int getTrialTicksRemaining() {
        return this.data.get(1);
    }

    public int getAcceptedCount() {
        return this.data.get(2);
    }

    public int getLastRunCount() {
        return this.data.get(3);
    }

    /**
     * Each corner is rebuilt from three data slots, indices 5 to 7 for the minimum and 8 to 10 for
     * the maximum.
     */
    public BlockPos getRoomMin() {
        return new BlockPos(
                this.data.get(5),
                this.data.get(6),
                this.data.get(7)
        );
    }

    public BlockPos getRoomMax() {
        return new BlockPos(
                this.data.get(8),
                this.data.get(9),
                this.data.get(10)
        );
    }

    public String getStatusMessage() {
        return this.blockEntity == null ? "" : this.blockEntity.getStatusMessage();
    }

    public int getLastMaterialTypes() {
        return this.data.get(11);
    }

    public int getTrialPhase() {
        return this.data.get(12);
    }

    public int getWarmupAcceptedCount() {
        return this.data.get(13);
    }

    /**
     * Reads the item in the sample container directly rather than a synced number.
     */
    public boolean canRevertFactoryMasterTemplate() {
        return TrialTemplateData.isFactoryMasterTemplate(this.sampleContainer.getItem(SAMPLE_SLOT));
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (this.blockEntity == null) {
            return false;
        }
        // Every id, known or not, is passed to the block entity and reported as handled; only a
        // missing block entity returns false.
        this.blockEntity.handleMenuButton(player, buttonId);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack copy = ItemStack.EMPTY;
        // Shift-click: a sample goes back to the player slots, and the reverse flag makes it fill
        // from the hotbar end first; a player stack moves to the sample slot only if it passes the
        // same test as mayPlace, and anything else stays put.
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return copy;
        }

        ItemStack stored = slot.getItem();
        copy = stored.copy();

        if (index < PLAYER_INV_START) {
            if (!this.moveItemStackTo(stored, PLAYER_INV_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (TrialTemplateData.isCertifiedItemTemplate(stored)) {
            ItemStack simulated = TrialTemplateData.createItemTemplateOutputStack(stored, 1);
            // The simulation test runs before the move, so a template the slot would refuse never
            // leaves the inventory; moveItemStackTo also checks mayPlace and the one-item limit,
            // so at most one template moves from a stack.
            if (simulated.isEmpty() || !TrialItemRules.canSimulate(simulated) || !this.moveItemStackTo(stored, SAMPLE_SLOT, SAMPLE_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks the stack in place; an emptied source slot is cleared, otherwise
        // it is marked changed so its container learns the new count.
        if (stored.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // The pre-move copy tells the caller what moved; returning EMPTY means nothing did, which
        // ends repeated shift-click handling.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.INPUT_STAT.get());
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Inventory indices 9 to 35 are the main grid: for row 1, col 2 the index is 2 + 9
                // + 9 = 20, drawn at x 44, y 102; the hotbar below uses indices 0 to 8.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    private static InputStatBlockEntity findBlockEntity(Inventory inventory, BlockPos pos) {
        return inventory.player.level().getBlockEntity(pos) instanceof InputStatBlockEntity blockEntity
                ? blockEntity
                : null;
    }

    private static final class InputStatContainerData implements ContainerData {
        private final InputStatBlockEntity blockEntity;

        private InputStatContainerData(InputStatBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> this.blockEntity.getStatus();
                case 1 -> this.blockEntity.getTrialTicksRemaining();
                case 2 -> this.blockEntity.getAcceptedCount();
                case 3 -> this.blockEntity.getLastRunCount();
                // Index 4 is a flag, 1 when the sample slot holds an item and 0 otherwise.
                case 4 -> this.blockEntity.getInputContainer().getItem(SAMPLE_SLOT).isEmpty() ? 0 : 1;
                case 5 -> this.blockEntity.getRoomMin().getX();
                case 6 -> this.blockEntity.getRoomMin().getY();
                case 7 -> this.blockEntity.getRoomMin().getZ();
                case 8 -> this.blockEntity.getRoomMax().getX();
                case 9 -> this.blockEntity.getRoomMax().getY();
                case 10 -> this.blockEntity.getRoomMax().getZ();
                case 11 -> this.blockEntity.getLastMaterialTypes();
                case 12 -> this.blockEntity.getTrialPhase();
                case 13 -> this.blockEntity.getWarmupAcceptedCount();
                default -> 0;
            };
        }

        /**
         * Writes are ignored because the server-side values come only from the block entity.
         */
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 14;
        }
    }
}
