/*
 * Backs the deconstructor's screen with one template slot over the block entity's container,
 * followed by the player's main inventory and hotbar. The buffer constructor reads the block
 * position and looks the block entity up in the player's level; without one the menu runs on a
 * local container of the same size. The deconstruct button and the status text both go through the
 * block entity, falling back to a refused click or an empty string when it is absent. Shift-clicks
 * send the template back to the player, and send player stacks only into the template slot, and
 * only if they are deployable factory templates.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.block.entity.TemplateDeconstructorBlockEntity;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class TemplateDeconstructorMenu extends AbstractContainerMenu {
    /**
     * Sent by the screen's deconstruct button and handed on to the block entity.
     */
    public static final int BUTTON_DECONSTRUCT = 0;

    /**
     * Menu slot 0 is the template, 1–27 the main inventory, and 28–36 the hotbar.
     */
    private static final int TEMPLATE_SLOT = 0;
    /**
     * Menu index of the first main-inventory slot, matching the order slots are added in the
     * constructor.
     */
    private static final int PLAYER_INV_START = 1;
    /**
     * Exclusive end: 1 plus 27 main slots plus 9 hotbar slots gives 37, so moves back to the
     * player cover indices 1 to 36.
     */
    private static final int HOTBAR_END = 37;

    private final Container templateContainer;
    private final ContainerLevelAccess access;
    private final TemplateDeconstructorBlockEntity blockEntity;

    public TemplateDeconstructorMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (TemplateDeconstructorBlockEntity) null);
    }

    public TemplateDeconstructorMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        // A null buffer, or a position holding no deconstructor, leaves the block entity null and
        // the menu on its own container.
        this(containerId, inventory, extraData == null ? null : findBlockEntity(inventory, extraData.readBlockPos()));
    }

    public TemplateDeconstructorMenu(int containerId, Inventory inventory, TemplateDeconstructorBlockEntity blockEntity) {
        super(ModMenus.TEMPLATE_DECONSTRUCTOR.get(), containerId);
        this.blockEntity = blockEntity;
        // The fallback container keeps slot 0 valid, but nothing placed in it reaches a block
        // entity.
        this.templateContainer = blockEntity != null ? blockEntity.getContainer() : new SimpleContainer(TemplateDeconstructorBlockEntity.CONTAINER_SIZE);
        // Without a placed block entity, access is NULL and stillValid never closes the menu.
        this.access = blockEntity != null && blockEntity.getLevel() != null
                ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos())
                : ContainerLevelAccess.NULL;

        // Only a deployable factory template fits, one at a time; the block entity refuses
        // anything else anyway.
        this.addSlot(new Slot(this.templateContainer, TemplateDeconstructorBlockEntity.TEMPLATE_SLOT, 80, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return TrialTemplateData.isFactoryDeployableTemplate(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        addPlayerInventory(inventory);
    }

    public ItemStack getTemplate() {
        return this.templateContainer.getItem(TemplateDeconstructorBlockEntity.TEMPLATE_SLOT);
    }

    public String getStatusMessage() {
        return this.blockEntity != null ? this.blockEntity.getStatusMessage() : "";
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // With no block entity the click is refused and no button is handed on.
        if (this.blockEntity == null) {
            return false;
        }
        this.blockEntity.handleMenuButton(player, id);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack current = slot.getItem();
        ItemStack copy = current.copy();
        // The template goes back to the player inventory, hotbar end first.
        if (index == TEMPLATE_SLOT) {
            // Reverse order fills from index 36 down, so the template lands in the hotbar first;
            // if no slot takes it, nothing moved and EMPTY is returned.
            if (!this.moveItemStackTo(current, PLAYER_INV_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Player stacks go only into the template slot, and only if it would accept them.
            if (!TrialTemplateData.isFactoryDeployableTemplate(current)) {
                return ItemStack.EMPTY;
            }
            // Index 0 is the only target; with a limit of one, an occupied template slot makes
            // this fail and the stack stays where it was.
            if (!this.moveItemStackTo(current, TEMPLATE_SLOT, TEMPLATE_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        }

        // A fully moved stack clears the source slot; a partly moved one only marks it changed.
        if (current.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // With a real block entity, the menu closes once the block at its position is no longer
        // the deconstructor or the player is out of range.
        return stillValid(this.access, player, ModBlocks.TEMPLATE_DECONSTRUCTOR.get());
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the main rows; row 2, column 8 is index 35, drawn
                // at x 152, y 210.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 174 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Inventory indices 0 to 8 are the hotbar, drawn below the main rows at y 232.
            this.addSlot(new Slot(inventory, col, 8 + col * 18, 232));
        }
    }

    private static TemplateDeconstructorBlockEntity findBlockEntity(Inventory inventory, BlockPos pos) {
        // Any other block entity, or none, at the position gives null.
        return inventory.player.level().getBlockEntity(pos) instanceof TemplateDeconstructorBlockEntity blockEntity ? blockEntity : null;
    }
}
