/*
 * Accepts one deployable factory template, then on the deconstruct button returns the materials
 * recorded on it and destroys the template. Materials go into storage beside the block first;
 * whatever does not fit is dropped in the world, preferably as a template output stack for that
 * item and otherwise as the plain item. Slot changes and status changes mark the entity dirty and
 * send a block update to clients. The slot and the status are saved to NBT and sent in the update
 * tag for the menu.
 */
package com.cyvitra.compactmachines.world.block.entity;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.item.AdjacentItemStorage;
import com.cyvitra.compactmachines.world.menu.TemplateDeconstructorMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TemplateDeconstructorBlockEntity extends BlockEntity implements MenuProvider {
    public static final int TEMPLATE_SLOT = 0;
    public static final int CONTAINER_SIZE = 1;

    /**
     * Overriding setChanged routes every slot edit, including the clearing done after
     * deconstruction, through setChangedAndSync.
     */
    private final SimpleContainer container = new SimpleContainer(CONTAINER_SIZE) {
        @Override
        public void setChanged() {
            super.setChanged();
            TemplateDeconstructorBlockEntity.this.setChangedAndSync();
        }
    };
    private String statusMessage = "";

    public TemplateDeconstructorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TEMPLATE_DECONSTRUCTOR.get(), pos, state);
    }

    public Container getContainer() {
        return this.container;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    /**
     * Used as a preview of what deconstruction would return; it reads the slot and does not change
     * it.
     */
    public Map<ResourceLocation, Integer> getRecoverableMaterials() {
        return TrialTemplateData.materials(this.container.getItem(TEMPLATE_SLOT));
    }

    public void handleMenuButton(Player player, int buttonId) {
        // Any other button id is ignored.
        if (buttonId == TemplateDeconstructorMenu.BUTTON_DECONSTRUCT) {
            this.deconstructTemplate(player);
        }
    }

    private void deconstructTemplate(Player player) {
        ItemStack storedTemplate = this.container.getItem(TEMPLATE_SLOT);

        // Only deployable factory templates pass. Any other stack stays in the slot and only the
        // status changes.
        if (!TrialTemplateData.isFactoryDeployableTemplate(storedTemplate)) {
            this.setStatus("Insert a deployable factory template.");
            return;
        }

        // Copied into a new LinkedHashMap, so the map handed to insertItems is separate from the
        // one TrialTemplateData returned and keeps its order.
        Map<ResourceLocation, Integer> materials = new LinkedHashMap<>(TrialTemplateData.materials(storedTemplate));
        if (materials.isEmpty()) {
            // A deployable template that records no materials is still removed, and nothing is
            // returned for it.
            this.container.setItem(TEMPLATE_SLOT, ItemStack.EMPTY);
            this.setStatus("No materials to recover.");
            return;
        }

        // The returned map holds, for each material, the count that adjacent storage could not
        // accept; it is empty when everything fit.
        Map<ResourceLocation, Integer> leftovers = AdjacentItemStorage.insertItems(this.level, this.worldPosition, materials);
        leftovers.forEach((materialId, leftoverCount) -> {
            // First try to wrap the leftover as a certified item-template output stack of that
            // count. If that gives an empty stack, fall back to the raw item. An unknown id
            // resolves to air in the item registry and is skipped, so nothing drops for it.
            ItemStack leftoverStack = TrialTemplateData.createItemTemplateOutputStack(
                TrialTemplateData.createCertifiedItemTemplate(materialId),
                leftoverCount
            );
            if (leftoverStack.isEmpty()) {
                Item item = BuiltInRegistries.ITEM.get(materialId);
                if (item != Items.AIR) {
                    leftoverStack = new ItemStack(item, leftoverCount);
                }
            }
            // Drops happen only while a level is attached; without one the leftover is simply not
            // spawned.
            if (!leftoverStack.isEmpty() && this.level != null) {
                Block.popResource(this.level, this.worldPosition, leftoverStack);
            }
        });
        // The template is cleared only after every leftover has been dropped, and setItem triggers
        // a sync.
        this.container.setItem(TEMPLATE_SLOT, ItemStack.EMPTY);

        RuntimeExportLogger.log(
            "TEMPLATE_DECONSTRUCTOR",
            "deconstruct player=" + RuntimeExportLogger.describePlayer(player)
                + " pos=" + RuntimeExportLogger.describePos(this.worldPosition)
                + " template=" + RuntimeExportLogger.describeItem(storedTemplate)
                + " material_types=" + materials.size()
                + " leftovers=" + leftovers.size()
        );
        // The status tells the player whether every material went into storage or some had to be
        // dropped in the world.
        this.setStatus(leftovers.isEmpty() ? "Template deconstructed." : "Some materials were dropped.");
        player.displayClientMessage(Component.literal(this.statusMessage), true);
    }

    /**
     * Runs only on the server. The stack is popped as a copy and the slot emptied, so it cannot be
     * dropped twice.
     */
    public void dropStoredItems() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        ItemStack storedTemplate = this.container.getItem(TEMPLATE_SLOT);
        if (!storedTemplate.isEmpty()) {
            Block.popResource(this.level, this.worldPosition, storedTemplate.copy());
            this.container.setItem(TEMPLATE_SLOT, ItemStack.EMPTY);
        }
    }

    private void setStatus(String message) {
        this.statusMessage = message;
        this.setChangedAndSync();
    }

    /**
     * setChanged marks the chunk for saving. On the server, sendBlockUpdated with the unchanged
     * state and UPDATE_CLIENTS makes clients receive getUpdatePacket.
     */
    private void setChangedAndSync() {
        this.setChanged();
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        BlockState state = this.getBlockState();
        this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.template_deconstructor");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TemplateDeconstructorMenu(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", this.container.createTag(registries));
        tag.putString("StatusMessage", this.statusMessage);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as an empty list or "", so a fresh tag loads an empty slot and no
        // status.
        this.container.fromTag(tag.getList("Items", Tag.TAG_COMPOUND), registries);
        this.statusMessage = tag.getString("StatusMessage");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the slot and the status, so the client menu shows the stored
        // template and the last message.
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
