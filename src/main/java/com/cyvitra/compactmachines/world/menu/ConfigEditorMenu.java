/*
 * Edits the config entry of one item chosen at a config editor block. On the server, data is an
 * EditorData view that derives the selected item's registry id and flag bits from the block entity
 * on every read. On the client, plain storage receives those synced values, and
 * getSelectedPreview, hasSelection and isColumnEnabled read from it. Client button ids select an
 * item from an inventory slot or by registry id, clear the selection, or toggle one of six
 * columns. Each change saves the shared session and calls broadcastChanges, and closing the menu
 * on the server saves again and refreshes the block entity's cached entry.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.block.entity.ConfigEditorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ConfigEditorMenu extends AbstractContainerMenu {
    /**
     * clickMenuButton checks ids in this order, which settles any overlap: clear, then ghost ids,
     * then inventory slots starting at 32, then toggles.
     */
    public static final int BUTTON_SELECT_ITEM_BASE = 32;
    public static final int BUTTON_CLEAR_SELECTION = 95;
    /**
     * A ghost id is 100000 plus an item registry id; registry id 57 arrives as 100057.
     */
    public static final int BUTTON_GHOST_ITEM_BASE = 100000;

    public static final int BUTTON_TOGGLE_BASE = 200;
    /**
     * A column's toggle button id is BUTTON_TOGGLE_BASE plus its index, so 200 to 205.
     */
    public static final int COLUMN_SPACE_ONLY = 0;
    public static final int COLUMN_SIMULATION_ONLY = 1;
    public static final int COLUMN_SLOW_TICK = 2;
    public static final int COLUMN_MATERIAL_BLACKLIST = 3;
    public static final int COLUMN_WARMUP_CLEANUP = 4;
    public static final int COLUMN_STRONG_CLEANUP = 5;

    /**
     * Two synced ints: the selected item's registry id and its flag bits.
     */
    private static final int DATA_SELECTED_ITEM = 0;
    private static final int DATA_FLAGS = 1;
    private static final int DATA_SIZE = 2;

    /**
     * Same bit values as the debug table's flags, without an unconfigured bit.
     */
    private static final int FLAG_SPACE_ONLY = 1;
    private static final int FLAG_SIMULATION_ONLY = 2;
    private static final int FLAG_SLOW_TICK = 4;
    private static final int FLAG_MATERIAL_BLACKLIST = 8;
    private static final int FLAG_WARMUP_CLEANUP = 16;
    private static final int FLAG_STRONG_CLEANUP = 32;
    private static final int FLAG_HAS_BLOCK = 64;
    private static final int FLAG_PRESENT = 128;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final ConfigEditorBlockEntity blockEntity;
    private final ConfigDebugService.Session session;

    /**
     * Without a block entity the menu uses plain data and a null level access, and clickMenuButton
     * rejects every button.
     */
    public ConfigEditorMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (ConfigEditorBlockEntity) null);
    }

    public ConfigEditorMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Reads back the position written when the menu was opened and looks up the block entity
        // in the client's level; a missing or different block entity yields null.
        this(containerId, inventory, buffer == null ? null : findBlockEntity(inventory, buffer.readBlockPos()));
    }

    public ConfigEditorMenu(int containerId, Inventory inventory, ConfigEditorBlockEntity blockEntity) {
        super(ModMenus.CONFIG_EDITOR.get(), containerId);
        this.blockEntity = blockEntity;
        this.session = ConfigDebugService.openSession();
        if (blockEntity != null) {
            // The cached entry is refreshed before EditorData's first read, so the initial flags
            // match the current config.
            blockEntity.refreshCachedEntry(session);
        }
        // The client keeps plain storage that receives the server's synced values.
        this.data = blockEntity == null || inventory.player.level().isClientSide ? new SimpleContainerData(DATA_SIZE) : new EditorData(blockEntity);
        this.access = blockEntity != null && blockEntity.getLevel() != null
                ? ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos())
                : ContainerLevelAccess.NULL;
        // The base menu reads these slots on broadcastChanges and sends changed values to the
        // client.
        this.addDataSlots(this.data);
    }

    public String getStatusMessage() {
        return blockEntity == null ? "" : blockEntity.getStatusMessage();
    }

    public ItemStack getSelectedPreview() {
        // Decodes the synced registry id; a null or air item yields an empty stack.
        var item = BuiltInRegistries.ITEM.byId(this.data.get(DATA_SELECTED_ITEM));
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    public ResourceLocation getSelectedItemId() {
        ItemStack preview = getSelectedPreview();
        return preview.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(preview.getItem());
    }

    public boolean hasSelection() {
        return (this.data.get(DATA_FLAGS) & FLAG_PRESENT) != 0;
    }

    public boolean hasBlockForm() {
        return (this.data.get(DATA_FLAGS) & FLAG_HAS_BLOCK) != 0;
    }

    public boolean isColumnEnabled(int column) {
        int flags = this.data.get(DATA_FLAGS);
        return switch (column) {
            case COLUMN_SPACE_ONLY -> (flags & FLAG_SPACE_ONLY) != 0;
            case COLUMN_SIMULATION_ONLY -> (flags & FLAG_SIMULATION_ONLY) != 0;
            case COLUMN_SLOW_TICK -> (flags & FLAG_SLOW_TICK) != 0;
            case COLUMN_MATERIAL_BLACKLIST -> (flags & FLAG_MATERIAL_BLACKLIST) != 0;
            case COLUMN_WARMUP_CLEANUP -> (flags & FLAG_WARMUP_CLEANUP) != 0;
            case COLUMN_STRONG_CLEANUP -> (flags & FLAG_STRONG_CLEANUP) != 0;
            default -> false;
        };
    }

    /**
     * Block-only columns need a block form, which implies a selection because flags sets HAS_BLOCK
     * only together with PRESENT. The other columns need just a selection.
     */
    public boolean isColumnAvailable(int column) {
        return switch (column) {
            case COLUMN_SLOW_TICK, COLUMN_WARMUP_CLEANUP, COLUMN_STRONG_CLEANUP -> hasBlockForm();
            default -> hasSelection();
        };
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Also covers a server-side menu opened without a block entity.
        if (blockEntity == null) {
            return false;
        }

        if (id == BUTTON_CLEAR_SELECTION) {
            blockEntity.setSelectedItem(ItemStack.EMPTY, session);
            ConfigDebugService.saveSession(session);
            // Pushes EditorData's new values right away instead of waiting for the next sync.
            broadcastChanges();
            return true;
        }

        if (id >= BUTTON_GHOST_ITEM_BASE) {
            // An invalid id still returns true, so the press counts as handled but changes
            // nothing.
            var item = BuiltInRegistries.ITEM.byId(id - BUTTON_GHOST_ITEM_BASE);
            if (item != null && item != Items.AIR) {
                blockEntity.setSelectedItem(new ItemStack(item), session);
                ConfigDebugService.saveSession(session);
                broadcastChanges();
            }
            return true;
        }

        // Id 32 maps to inventory slot 0. An empty slot is ignored, and a single-item copy keeps
        // the player's stack unchanged.
        if (id >= BUTTON_SELECT_ITEM_BASE && id < BUTTON_SELECT_ITEM_BASE + player.getInventory().getContainerSize()) {
            ItemStack selected = player.getInventory().getItem(id - BUTTON_SELECT_ITEM_BASE);
            if (!selected.isEmpty()) {
                blockEntity.setSelectedItem(selected.copyWithCount(1), session);
                ConfigDebugService.saveSession(session);
                broadcastChanges();
            }
            return true;
        }

        if (id >= BUTTON_TOGGLE_BASE && id < BUTTON_TOGGLE_BASE + 6) {
            ResourceLocation itemId = blockEntity.getSelectedItemId();
            if (itemId == null) {
                // A toggle with nothing selected counts as handled but does nothing.
                return true;
            }

        ConfigDebugService.Column column = switch (id - BUTTON_TOGGLE_BASE) {
                    case COLUMN_SPACE_ONLY -> ConfigDebugService.Column.SPACE_ONLY;
                    case COLUMN_SIMULATION_ONLY -> ConfigDebugService.Column.SIMULATION_ONLY;
                    case COLUMN_SLOW_TICK -> ConfigDebugService.Column.SLOW_TICK;
                    case COLUMN_MATERIAL_BLACKLIST -> ConfigDebugService.Column.MATERIAL_BLACKLIST;
                    case COLUMN_WARMUP_CLEANUP -> ConfigDebugService.Column.WARMUP_CLEANUP_WHITELIST;
                    case COLUMN_STRONG_CLEANUP -> ConfigDebugService.Column.STRONG_CLEANUP_WHITELIST;
                    default -> null;
                };

            if (column != null) {
                ConfigDebugService.toggle(session, itemId, column);
                ConfigDebugService.saveSession(session);
                // The cache must be refreshed after the toggle and save, so the following
                // broadcast sends the new flags.
                blockEntity.refreshCachedEntry(session);
                broadcastChanges();
            }
            return true;
        }

        return false;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closing on the server saves the session and refreshes the cache, so later menus start
        // from the saved state.
        if (!player.level().isClientSide && player instanceof ServerPlayer && blockEntity != null) {
            ConfigDebugService.saveSession(session);
            blockEntity.refreshCachedEntry(session);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the access position is no longer the config editor or
        // the player moves too far away.
        return stillValid(this.access, player, ModBlocks.CONFIG_EDITOR.get());
    }

    private static ConfigEditorBlockEntity findBlockEntity(Inventory inventory, BlockPos pos) {
        return inventory.player.level().getBlockEntity(pos) instanceof ConfigEditorBlockEntity editor
                ? editor
                : null;
    }

    /**
     * A null entry gives 0, so hasSelection is false. An entry in simulation-only with a block
     * form gives 128 | 2 | 64 = 194.
     */
    private static int flags(ConfigDebugService.Entry entry) {
        if (entry == null) {
            return 0;
        }

        int flags = FLAG_PRESENT;
        if (entry.inSpaceOnly()) {
            flags |= FLAG_SPACE_ONLY;
        }
        if (entry.inSimulationOnly()) {
            flags |= FLAG_SIMULATION_ONLY;
        }
        if (entry.inSlowTick()) {
            flags |= FLAG_SLOW_TICK;
        }
        if (entry.inMaterialBlacklist()) {
            flags |= FLAG_MATERIAL_BLACKLIST;
        }
        if (entry.inWarmupCleanupWhitelist()) {
            flags |= FLAG_WARMUP_CLEANUP;
        }
        if (entry.inStrongCleanupWhitelist()) {
            flags |= FLAG_STRONG_CLEANUP;
        }
        if (entry.hasBlockForm()) {
            flags |= FLAG_HAS_BLOCK;
        }
        return flags;
    }

    /**
     * Server-side live view of the block entity. Every get recomputes its value, so changes show
     * at the next broadcast without copying them into the menu.
     */
    private static final class EditorData implements ContainerData {
        private final ConfigEditorBlockEntity blockEntity;

        private EditorData(ConfigEditorBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            if (index == DATA_SELECTED_ITEM) {
                return blockEntity.getSyncedSelectedItemId();
            }
            if (index == DATA_FLAGS) {
                // The flags are rebuilt from the cached entry on each read, so refreshCachedEntry
                // must run after any config change.
                return flags(blockEntity.currentEntry());
            }
            return 0;
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_SIZE;
        }
    }
}
