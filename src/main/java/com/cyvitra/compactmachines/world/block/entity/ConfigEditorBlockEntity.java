/*
 * A block entity behind a config editor menu. It keeps a selected item, a status line and the
 * ConfigDebugService entry looked up for that item. Selection changes go through setSelectedItem.
 * That method stores the registry id, refreshes the cached entry and sets the status, and each
 * step calls setChangedAndSync. On the server, setChangedAndSync recomputes a numeric item id and
 * sends a block update. Clients then receive the same NBT that saveAdditional writes through
 * getUpdateTag.
 */
package com.cyvitra.compactmachines.world.block.entity;

import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.menu.ConfigEditorMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ConfigEditorBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Text shown to the player. It is saved and synced but never used for logic.
     */
    private String statusMessage = "";
    /**
     * A null value means nothing is selected. It can also hold an id that maps to no item, and in
     * that case the preview is empty.
     */
    private ResourceLocation selectedItemId;
    /**
     * The numeric registry id of the selected item, or -1 when nothing valid is selected. It is
     * not written to NBT. On the client it is rebuilt in loadAdditional from the synced
     * SelectedItem string.
     */
    private int syncedSelectedItemId = -1;
    /**
     * The result of ConfigDebugService.entryForItem for the current selection. It is not saved and
     * is looked up again whenever the block entity loads.
     */
    private ConfigDebugService.Entry cachedEntry;

    public ConfigEditorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.CONFIG_EDITOR.get(), pos, blockState);
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public int getSyncedSelectedItemId() {
        return this.syncedSelectedItemId;
    }

    public ResourceLocation getSelectedItemId() {
        return this.selectedItemId;
    }

    /**
     * An id that resolves to air gives an empty stack, so the preview also acts as a check that
     * the selection is valid.
     */
    public ItemStack getSelectedPreview() {
        if (this.selectedItemId == null) {
            return ItemStack.EMPTY;
        }

        Item item = BuiltInRegistries.ITEM.get(this.selectedItemId);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    public void setSelectedItem(ItemStack stack) {
        this.setSelectedItem(stack, null);
    }

    /**
     * An empty stack clears the selection and sets the cleared message. Otherwise the id is stored
     * before the entry is refreshed, so the lookup sees the new item. The status then reads either
     * a cannot-select message or the item's display name. Two syncs are sent, one from the refresh
     * and one from the status change.
     */
    public void setSelectedItem(ItemStack stack, ConfigDebugService.Session session) {
        if (stack.isEmpty()) {
            this.selectedItemId = null;
            this.cachedEntry = null;
            this.setStatus("已清除选择。");
            return;
        }

        this.selectedItemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        this.refreshCachedEntry(session);
        this.setStatus(this.getSelectedPreview().isEmpty()
                ? "无法选择这个物品。"
                : "当前物品: " + TrialTemplateData.itemDisplayName(this.selectedItemId));
    }

    public ConfigDebugService.Entry currentEntry() {
        return this.cachedEntry;
    }

    public void refreshCachedEntry() {
        this.refreshCachedEntry(null);
    }

    /**
     * A null session is passed straight through to ConfigDebugService.entryForItem. The
     * one-argument overload always does this.
     */
    public void refreshCachedEntry(ConfigDebugService.Session session) {
        this.cachedEntry = ConfigDebugService.entryForItem(session, this.selectedItemId);
        this.setChangedAndSync();
    }

    private void setStatus(String statusMessage) {
        this.statusMessage = statusMessage;
        this.setChangedAndSync();
    }

    /**
     * setChanged marks the block for saving on both sides. Only the server refreshes the numeric
     * id and sends an update. Passing the same state as old and new with UPDATE_CLIENTS resends
     * the block entity data without changing the block.
     */
    private void setChangedAndSync() {
        this.setChanged();
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        this.syncSelectedItemId();
        BlockState state = this.getBlockState();
        this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    private void syncSelectedItemId() {
        if (this.selectedItemId == null) {
            this.syncedSelectedItemId = -1;
            return;
        }

        Item item = BuiltInRegistries.ITEM.get(this.selectedItemId);
        this.syncedSelectedItemId = item == Items.AIR ? -1 : BuiltInRegistries.ITEM.getId(item);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.config_editor");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ConfigEditorMenu(id, inventory, this);
    }

    /**
     * SelectedItem is left out when nothing is selected. loadAdditional then reads its absence
     * back as null.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("StatusMessage", this.statusMessage);
        if (this.selectedItemId != null) {
            tag.putString("SelectedItem", this.selectedItemId.toString());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.statusMessage = tag.getString("StatusMessage");
        // A malformed saved id makes tryParse return null, which leaves the block with no
        // selection.
        this.selectedItemId = tag.contains("SelectedItem") ? ResourceLocation.tryParse(tag.getString("SelectedItem")) : null;
        this.syncSelectedItemId();
        // The lookup runs without a session because none is available during loading.
        this.cachedEntry = ConfigDebugService.entryForItem(this.selectedItemId);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Reuses the full save so clients receive the status text and the selection.
        // ClientboundBlockEntityDataPacket.create in getUpdatePacket builds its payload from this
        // tag.
        CompoundTag tag = super.getUpdateTag(registries);
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
