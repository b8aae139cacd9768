/*
 * Menu for a template copier block with a certified-template slot, a one-item output slot and the
 * player's hotbar, so menu indices are 0 certified, 1 output and 2–10 hotbar. On the server,
 * TemplateCopierData recomputes the material figures from the block entity on every read. On the
 * client, plain storage receives the synced values, which getRequiredMaterialTypes and
 * getAvailableForMaterialIndex read back. Screen buttons either clear the pending template name or
 * append one value 0–15 to it; all other ids go to the block entity's own handler.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.block.entity.TemplateCopierBlockEntity;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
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

public class TemplateCopierMenu extends AbstractContainerMenu {
    /**
     * Id 1 clears the pending name and ids 16–31 append a value 0–15. Every other id, including 0,
     * goes to the block entity's handleMenuButton.
     */
    public static final int BUTTON_COPY = 0;
    public static final int BUTTON_NAME_CLEAR = 1;
    public static final int BUTTON_NAME_NIBBLE_BASE = 16;
    /**
     * Caps how many required materials get an availability value synced. The data holds one count
     * slot plus this many, 25 in all.
     */
    public static final int MAX_SYNCED_MATERIALS = 24;

    private static final int MENU_CERTIFIED_SLOT = 0;
    private static final int MENU_OUTPUT_SLOT = 1;
    private static final int HOTBAR_START = 2;
    private static final int HOTBAR_END = 11;

    private final Container container;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final TemplateCopierBlockEntity blockEntity;

    public TemplateCopierMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (TemplateCopierBlockEntity) null);
    }

    public TemplateCopierMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, extraData == null ? null : findBlockEntity(inventory, extraData.readBlockPos()));
    }

    public TemplateCopierMenu(int containerId, Inventory inventory, TemplateCopierBlockEntity blockEntity) {
        super(ModMenus.TEMPLATE_COPIER.get(), containerId);
        this.blockEntity = blockEntity;
        // Without a block entity a container of the right size stands in, so the slot layout
        // matches the other side.
        this.container = blockEntity != null ? blockEntity.getContainer() : new SimpleContainer(TemplateCopierBlockEntity.CONTAINER_SIZE);
        this.data = createData(inventory, blockEntity);
        // With no block entity or level this falls back to ContainerLevelAccess.NULL, which
        // carries no position for stillValid to check.
        this.access = blockEntity != null && blockEntity.getLevel() != null
                ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos())
                : ContainerLevelAccess.NULL;

        addSpecialSlots();
        addHotbar(inventory);

        this.addDataSlots(this.data);
    }

    public String getStatusMessage() {
        return this.blockEntity != null ? this.blockEntity.getStatusMessage() : "";
    }

    public int getRequiredMaterialTypes() {
        // Index 0 is the number of distinct required materials. It can exceed
        // MAX_SYNCED_MATERIALS, although only that many availability values are synced.
        return this.data.get(0);
    }

    /**
     * Returns the availability of the index-th required material; for example, index 2 reads data
     * slot 3. Indices outside 0–23 give 0.
     */
    public int getAvailableForMaterialIndex(int index) {
        if (index < 0 || index >= MAX_SYNCED_MATERIALS) {
            return 0;
        }
        return this.data.get(index + 1);
    }

    public ItemStack getCertifiedTemplate() {
        return this.container.getItem(TemplateCopierBlockEntity.CERTIFIED_SLOT);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (this.blockEntity == null) {
            return false;
        }
        if (id == BUTTON_NAME_CLEAR) {
            this.blockEntity.clearPendingTemplateName();
            return true;
        }
        // For example, id 26 appends 10; the 16-wide band covers every 4-bit value.
        if (id >= BUTTON_NAME_NIBBLE_BASE && id < BUTTON_NAME_NIBBLE_BASE + 16) {
            this.blockEntity.appendPendingTemplateNameNibble(id - BUTTON_NAME_NIBBLE_BASE);
            return true;
        }
        // Any other id, BUTTON_COPY included, is delegated and reported as handled.
        this.blockEntity.handleMenuButton(player, id);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stackInSlot = slot.getItem();
        ItemStack copiedStack = stackInSlot.copy();

        // Both menu slots send their stack to the hotbar, filling from its last slot.
        if (index == MENU_OUTPUT_SLOT) {
            if (!this.moveItemStackTo(stackInSlot, HOTBAR_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (index < HOTBAR_START) {
            if (!this.moveItemStackTo(stackInSlot, HOTBAR_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // A hotbar stack moves only if it is a certified template, and only into the certified
            // slot. That slot's limit of 1 leaves the rest of the stack in the hotbar.
            if (!TrialTemplateData.isCertifiedTemplate(stackInSlot)) {
                return ItemStack.EMPTY;
            }
            if (!this.moveItemStackTo(stackInSlot, MENU_CERTIFIED_SLOT, MENU_CERTIFIED_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        }

        // An emptied source slot is cleared with setByPlayer; after a partial move setChanged
        // marks it instead.
        if (stackInSlot.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copiedStack;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.TEMPLATE_COPIER.get());
    }

    private void addSpecialSlots() {
        // Accepts only certified templates, one item at a time.
        this.addSlot(new Slot(this.container, TemplateCopierBlockEntity.CERTIFIED_SLOT, 17, 19) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return TrialTemplateData.isCertifiedTemplate(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // The output slot is take-only and holds a single item.
        this.addSlot(new Slot(this.container, TemplateCopierBlockEntity.OUTPUT_SLOT, 154, 19) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
    }

    private void addHotbar(Inventory inventory) {
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inventory, col, 8 + col * 18, 226));
        }
    }

    private static TemplateCopierBlockEntity findBlockEntity(Inventory inventory, BlockPos pos) {
        return inventory.player.level().getBlockEntity(pos) instanceof TemplateCopierBlockEntity blockEntity
                ? blockEntity
                : null;
    }

    /**
     * The client gets plain storage because TemplateCopierData ignores set and could not keep the
     * values synced from the server. Both holders have 25 slots, so the data-slot counts match.
     */
    private static ContainerData createData(Inventory inventory, TemplateCopierBlockEntity blockEntity) {
        if (blockEntity == null) {
            return new SimpleContainerData(1 + MAX_SYNCED_MATERIALS);
        }
        if (inventory.player.level().isClientSide) {
            return new SimpleContainerData(1 + MAX_SYNCED_MATERIALS);
        }
        return new TemplateCopierData(blockEntity);
    }

    private static final class TemplateCopierData implements ContainerData {
        private final TemplateCopierBlockEntity blockEntity;

        private TemplateCopierData(TemplateCopierBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            // The entry order of the required-materials map fixes each material's index. For
            // example, with required materials A, B and C: get(0)=3, get(2) is the available count
            // of B, and get(4)=0.
            List<Map.Entry<ResourceLocation, Integer>> entries = new ArrayList<>(this.blockEntity.getRequiredMaterials().entrySet());
            if (index == 0) {
                return entries.size();
            }

            int materialIndex = index - 1;
            if (materialIndex < 0 || materialIndex >= entries.size() || materialIndex >= MAX_SYNCED_MATERIALS) {
                return 0;
            }

            ResourceLocation itemId = entries.get(materialIndex).getKey();
            // A required material absent from the effective available map counts as 0.
            return this.blockEntity.getEffectiveAvailableMaterials().getOrDefault(itemId, 0);
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 1 + MAX_SYNCED_MATERIALS;
        }
    }
}
