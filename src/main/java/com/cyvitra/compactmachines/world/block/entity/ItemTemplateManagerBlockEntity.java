/*
 * Lets a player select an item and turn it into a certified item template placed in the output
 * slot. The selection is kept as a registry id rather than a stored stack, and is mirrored as an
 * integer registry id that is -1 when nothing valid is selected. Container edits, status changes
 * and selections mark the block dirty and push the full saved data to clients. Loading moves a
 * selection out of an item left in the sample slot.
 */
package com.cyvitra.compactmachines.world.block.entity;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.menu.ItemTemplateManagerMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ItemTemplateManagerBlockEntity extends BlockEntity implements MenuProvider {
    public static final int SAMPLE_SLOT = 0;
    public static final int BLANK_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int CONTAINER_SIZE = 3;

    private final SimpleContainer container = new SimpleContainer(CONTAINER_SIZE) {
        @Override
        public void setChanged() {
            super.setChanged();
            ItemTemplateManagerBlockEntity.this.setChangedAndSync();
        }
    };

    private String statusMessage = "";
    private ResourceLocation selectedItemId;
    /**
     * Integer registry id of the selection, -1 when none or unresolved; recomputed by
     * syncSelectedItemId, which the server runs on every sync.
     */
    private int syncedSelectedItemId = -1;

    public ItemTemplateManagerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ITEM_TEMPLATE_MANAGER.get(), pos, state);
    }

    public Container getContainer() {
        return container;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * An unknown id resolves to air in the item registry, which counts as no selection.
     */
    public ItemStack getSelectedPreview() {
        if (selectedItemId == null) {
            return ItemStack.EMPTY;
        }

        var item = BuiltInRegistries.ITEM.get(selectedItemId);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    public int getSyncedSelectedItemId() {
        return syncedSelectedItemId;
    }

    public void setSelectedItem(ItemStack stack) {
        // An empty stack clears the selection; on the server, setStatus's sync then resets the
        // integer id to -1.
        if (stack.isEmpty()) {
            selectedItemId = null;
            setStatus("已清除选择。");
            return;
        }

        selectedItemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        syncSelectedItemId();
        ItemStack preview = getSelectedPreview();
        setStatus(preview.isEmpty() ? "无法选择这个物品。" : "已选择: " + TrialTemplateData.itemDisplayName(selectedItemId));
        RuntimeExportLogger.log("ITEM_TEMPLATE_MANAGER", "select_item pos=" + RuntimeExportLogger.describePos(worldPosition)
                + " item=" + RuntimeExportLogger.describeItem(preview));
    }

    /**
     * Refuses without a valid selection or while the output slot is occupied, so a template not
     * yet taken is never overwritten. Otherwise the template goes into the output slot and the
     * status is shown on the player's action bar.
     */
    public void certify(Player player) {
        ItemStack output = container.getItem(OUTPUT_SLOT);
        ItemStack preview = getSelectedPreview();
        if (preview.isEmpty()) {
            setStatus("请点击、拖入或从 JEI 拖入要认证的物品。");
            return;
        }
        if (!output.isEmpty()) {
            setStatus("请先取走输出槽里的认证模板。");
            return;
        }

        container.setItem(OUTPUT_SLOT, TrialTemplateData.createCertifiedItemTemplate(preview));
        RuntimeExportLogger.log("ITEM_TEMPLATE_MANAGER", "certify player=" + RuntimeExportLogger.describePlayer(player)
                + " pos=" + RuntimeExportLogger.describePos(worldPosition)
                + " item=" + RuntimeExportLogger.describeItem(preview));
        setStatus("物品模板认证完成。");
        player.displayClientMessage(Component.literal(statusMessage), true);
    }

    /**
     * Server only; drops a copy of each non-empty slot and empties that slot.
     */
    public void dropStoredItems() {
        if (level == null || level.isClientSide) {
            return;
        }

        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                Block.popResource(level, worldPosition, stack.copy());
                container.setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    private void setStatus(String statusMessage) {
        this.statusMessage = statusMessage;
        setChangedAndSync();
    }

    /**
     * On the server it also refreshes syncedSelectedItemId before sending the block update, so
     * clients receive a current value.
     */
    private void setChangedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            syncSelectedItemId();
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    private void syncSelectedItemId() {
        if (selectedItemId == null) {
            syncedSelectedItemId = -1;
            return;
        }

        var item = BuiltInRegistries.ITEM.get(selectedItemId);
        syncedSelectedItemId = item == Items.AIR ? -1 : BuiltInRegistries.ITEM.getId(item);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.item_template_manager");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ItemTemplateManagerMenu(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", container.createTag(registries));
        tag.putString("StatusMessage", statusMessage);
        // SelectedItem is left out when nothing is selected; on load its absence leads to the
        // sample-slot check.
        if (selectedItemId != null) {
            tag.putString("SelectedItem", selectedItemId.toString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        container.fromTag(tag.getList("Items", Tag.TAG_COMPOUND), registries);
        statusMessage = tag.getString("StatusMessage");
        // An unparseable SelectedItem yields null, the same as a missing one.
        selectedItemId = tag.contains("SelectedItem") ? ResourceLocation.tryParse(tag.getString("SelectedItem")) : null;
        if (selectedItemId == null) {
            // An item left in the sample slot becomes the selection and is removed from the slot,
            // so it is not kept as an item as well.
            ItemStack legacySelected = container.getItem(SAMPLE_SLOT);
            if (!legacySelected.isEmpty()) {
                selectedItemId = BuiltInRegistries.ITEM.getKey(legacySelected.getItem());
                container.setItem(SAMPLE_SLOT, ItemStack.EMPTY);
            }
        }
        syncSelectedItemId();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved data, including status and selection.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
