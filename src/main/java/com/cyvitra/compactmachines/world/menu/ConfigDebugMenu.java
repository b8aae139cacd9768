/*
 * Shows a paged, filterable table of item config entries from ConfigDebugService and lets the
 * player toggle each entry's columns. State reaches the client through one flat ContainerData
 * array: five header ints (unconfigured filter, page, page count, total entries, namespace index),
 * then twelve rows of two ints each (item registry id, flag bits). Client button presses arrive on
 * the server through clickMenuButton, which changes filter or page state or toggles a cell through
 * the session. It then calls refreshSnapshot to rebuild the array, and the client reads the rows
 * back through accessors such as rowPresent and isColumnEnabled. The session opened in the
 * constructor is saved after each toggle and again when the menu closes on the server.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ConfigDebugMenu extends AbstractContainerMenu {
    /**
     * Number of row slots reserved in the synced data; refreshSnapshot writes at most this many
     * entries.
     */
    public static final int ROWS = 12;
    /**
     * Button ids 0 to 5 go through clickMenuButton; ids from BUTTON_TOGGLE_BASE upward encode a
     * row and a column, as built by toggleButtonId.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_UNCONFIGURED = 1;
    public static final int FILTER_NAMESPACE_PREV = 2;
    public static final int FILTER_NAMESPACE_NEXT = 3;
    public static final int FILTER_PAGE_PREV = 4;
    public static final int FILTER_PAGE_NEXT = 5;
    public static final int BUTTON_TOGGLE_BASE = 1000;

    private static final int DATA_UNCONFIGURED = 0;
    private static final int DATA_PAGE = 1;
    private static final int DATA_PAGE_COUNT = 2;
    private static final int DATA_TOTAL_ENTRIES = 3;
    private static final int DATA_NAMESPACE_INDEX = 4;
    /**
     * Row r starts at 5 + 2r: the item registry id, then its flags. For example, row 3 uses
     * indexes 11 and 12.
     */
    private static final int DATA_HEADER_SIZE = 5;
    private static final int DATA_PER_ROW = 2;

    /**
     * One bit per column, plus HAS_BLOCK (which gates three columns), PRESENT (the row holds an
     * entry) and UNCONFIGURED.
     */
    private static final int FLAG_SPACE_ONLY = 1;
    private static final int FLAG_SIMULATION_ONLY = 2;
    private static final int FLAG_SLOW_TICK = 4;
    private static final int FLAG_MATERIAL_BLACKLIST = 8;
    private static final int FLAG_WARMUP_CLEANUP = 16;
    private static final int FLAG_STRONG_CLEANUP = 32;
    private static final int FLAG_HAS_BLOCK = 64;
    private static final int FLAG_PRESENT = 128;
    private static final int FLAG_UNCONFIGURED = 256;

    private static final int COLUMN_COUNT = ConfigDebugService.Column.values().length;
    /**
     * 5 + 12 * 2 = 29 synced ints.
     */
    private static final int DATA_SIZE = DATA_HEADER_SIZE + ROWS * DATA_PER_ROW;

    private final ContainerData data;
    private final List<ConfigDebugService.Entry> entries = new ArrayList<>();
    /**
     * Starts as the wildcard alone until the constructor loads the real list.
     */
    private List<String> namespaces = List.of("*");
    private int namespaceIndex = 0;
    private final ConfigDebugService.Session session;

    public ConfigDebugMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public ConfigDebugMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        super(ModMenus.CONFIG_DEBUG.get(), containerId);
        this.session = ConfigDebugService.openSession();
        // The data must exist and be registered before refreshSnapshot writes into it.
        this.data = new SimpleContainerData(DATA_SIZE);
        this.addDataSlots(this.data);
        namespaces = ConfigDebugService.availableNamespaces();
        refreshSnapshot();
    }

    /**
     * Reads the local field, not the synced DATA_NAMESPACE_INDEX; an out-of-range index falls back
     * to the wildcard.
     */
    public String namespaceFilter() {
        if (namespaceIndex >= 0 && namespaceIndex < namespaces.size()) {
            return namespaces.get(namespaceIndex);
        }
        return "*";
    }

    public int page() {
        return this.data.get(DATA_PAGE);
    }

    public int pageCount() {
        // Floors at 1, so an empty result or unsynced data still reports one page and page-next
        // clamps to page 0.
        return Math.max(1, this.data.get(DATA_PAGE_COUNT));
    }

    public int totalEntries() {
        return this.data.get(DATA_TOTAL_ENTRIES);
    }

    public boolean unconfiguredOnly() {
        return this.data.get(DATA_UNCONFIGURED) == 1;
    }

    public int namespaceIndex() {
        return this.data.get(DATA_NAMESPACE_INDEX);
    }

    public List<String> availableNamespaces() {
        return namespaces;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId == FILTER_ALL) {
            this.data.set(DATA_UNCONFIGURED, 0);
            this.data.set(DATA_PAGE, 0);
            refreshSnapshot();
            return true;
        }

        if (buttonId == FILTER_UNCONFIGURED) {
            this.data.set(DATA_UNCONFIGURED, this.data.get(DATA_UNCONFIGURED) == 1 ? 0 : 1);
            this.data.set(DATA_PAGE, 0);
            refreshSnapshot();
            return true;
        }

        if (buttonId == FILTER_NAMESPACE_PREV) {
            // Clamped at the first namespace rather than wrapping around.
            namespaceIndex = Math.max(0, namespaceIndex - 1);
            this.data.set(DATA_PAGE, 0);
            refreshSnapshot();
            return true;
        }

        if (buttonId == FILTER_NAMESPACE_NEXT) {
            // With an empty namespace list this yields -1, which refreshSnapshot clamps back to 0.
            namespaceIndex = Math.min(namespaces.size() - 1, namespaceIndex + 1);
            this.data.set(DATA_PAGE, 0);
            refreshSnapshot();
            return true;
        }

        if (buttonId == FILTER_PAGE_PREV) {
            this.data.set(DATA_PAGE, Math.max(0, this.data.get(DATA_PAGE) - 1));
            refreshSnapshot();
            return true;
        }

        if (buttonId == FILTER_PAGE_NEXT) {
            // Uses the page count from the previous snapshot; refreshSnapshot then stores whatever
            // page the service reports.
            this.data.set(DATA_PAGE, Math.min(pageCount() - 1, this.data.get(DATA_PAGE) + 1));
            refreshSnapshot();
            return true;
        }

        // Decodes id = 1000 + row * COLUMN_COUNT + ordinal. The switch in isColumnEnabled needs
        // six enum constants, so id 1015 gives encoded 15, row 2, column ordinal 3.
        if (buttonId >= BUTTON_TOGGLE_BASE) {
            int encoded = buttonId - BUTTON_TOGGLE_BASE;
            int row = encoded / COLUMN_COUNT;
            int column = encoded % COLUMN_COUNT;
            // Rows index the server-side entries of the current snapshot, so a stale id after a
            // refresh hits whatever entry now sits in that row.
            if (row < 0 || row >= entries.size() || column < 0 || column >= COLUMN_COUNT) {
                return false;
            }

            ResourceLocation id = entries.get(row).itemId();
            ConfigDebugService.toggle(session, id, ConfigDebugService.Column.values()[column]);
            // The session is saved before refreshing so the snapshot reflects the toggled value.
            ConfigDebugService.saveSession(session);
            refreshSnapshot();
            return true;
        }

        return false;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the server-side menu saves; the client's own session is discarded.
        if (!player.level().isClientSide && player instanceof ServerPlayer) {
            ConfigDebugService.saveSession(session);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Not tied to a block, so the menu never closes on its own.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    public boolean rowPresent(int row) {
        return (rowFlags(row) & FLAG_PRESENT) != 0;
    }

    public ResourceLocation itemId(int row) {
        // Empty rows have id -1 and flags 0, so the PRESENT check rejects them before any registry
        // lookup.
        if (!rowPresent(row)) {
            return null;
        }
        var item = BuiltInRegistries.ITEM.byId(this.data.get(rowBase(row)));
        if (item == null || item == Items.AIR) {
            return null;
        }
        return BuiltInRegistries.ITEM.getKey(item);
    }

    public boolean isColumnEnabled(int row, ConfigDebugService.Column column) {
        int flags = rowFlags(row);
        return switch (column) {
            case SPACE_ONLY -> (flags & FLAG_SPACE_ONLY) != 0;
            case SIMULATION_ONLY -> (flags & FLAG_SIMULATION_ONLY) != 0;
            case SLOW_TICK -> (flags & FLAG_SLOW_TICK) != 0;
            case MATERIAL_BLACKLIST -> (flags & FLAG_MATERIAL_BLACKLIST) != 0;
            case WARMUP_CLEANUP_WHITELIST -> (flags & FLAG_WARMUP_CLEANUP) != 0;
            case STRONG_CLEANUP_WHITELIST -> (flags & FLAG_STRONG_CLEANUP) != 0;
        };
    }

    /**
     * Slow tick and both cleanup whitelists need the item to have a block form; the other columns
     * are always available.
     */
    public boolean isColumnAvailable(int row, ConfigDebugService.Column column) {
        int flags = rowFlags(row);
        return switch (column) {
            case SLOW_TICK, WARMUP_CLEANUP_WHITELIST, STRONG_CLEANUP_WHITELIST -> (flags & FLAG_HAS_BLOCK) != 0;
            default -> true;
        };
    }

    public boolean rowUnconfigured(int row) {
        return (rowFlags(row) & FLAG_UNCONFIGURED) != 0;
    }

    public static int toggleButtonId(int row, ConfigDebugService.Column column) {
        // Inverse of the decoding in clickMenuButton. Row 2 with ordinal 3 gives 1000 + 12 + 3 =
        // 1015.
        return BUTTON_TOGGLE_BASE + row * COLUMN_COUNT + column.ordinal();
    }

    /**
     * Rebuilds the synced array from a fresh service snapshot. It first clamps the namespace index
     * against the current list, queries with the current filters, then adopts the snapshot's
     * namespace list and page.
     */
    private void refreshSnapshot() {
        namespaces = ConfigDebugService.availableNamespaces();
        namespaceIndex = Math.max(0, Math.min(namespaceIndex, namespaces.size() - 1));

        ConfigDebugService.Snapshot snapshot = ConfigDebugService.snapshot(
                session,
                unconfiguredOnly(),
                namespaceFilter(),
                this.data.get(DATA_PAGE)
        );

        namespaces = snapshot.namespaces();
        // indexOf returns -1 when the snapshot's filter is missing from its list, and Math.max
        // turns that into 0.
        namespaceIndex = Math.max(0, namespaces.indexOf(snapshot.namespaceFilter()));
        if (namespaceIndex < 0) {
            namespaceIndex = 0;
        }
        this.data.set(DATA_NAMESPACE_INDEX, namespaceIndex);

        entries.clear();
        entries.addAll(snapshot.entries());

        this.data.set(DATA_PAGE, snapshot.page());
        this.data.set(DATA_PAGE_COUNT, snapshot.pageCount());
        this.data.set(DATA_TOTAL_ENTRIES, snapshot.totalEntries());

        // Rows past the entry count are cleared to id -1 and flags 0, so rows from a previous,
        // longer page stop showing.
        for (int row = 0; row < ROWS; row++) {
            int base = rowBase(row);
            if (row >= entries.size()) {
                this.data.set(base, -1);
                this.data.set(base + 1, 0);
                continue;
            }

            ConfigDebugService.Entry entry = entries.get(row);
            // The item is stored as its numeric registry id because the synced slots hold only
            // ints.
            this.data.set(base, BuiltInRegistries.ITEM.getId(BuiltInRegistries.ITEM.get(entry.itemId())));
            this.data.set(base + 1, rowFlags(entry));
        }
    }

    private int rowFlags(int row) {
        return this.data.get(rowBase(row) + 1);
    }

    private static int rowBase(int row) {
        return DATA_HEADER_SIZE + row * DATA_PER_ROW;
    }

    /**
     * An entry in space-only with a block form encodes as 128 | 1 | 64 = 193.
     */
    private static int rowFlags(ConfigDebugService.Entry entry) {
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
        if (entry.unconfigured()) {
            flags |= FLAG_UNCONFIGURED;
        }
        return flags;
    }
}
