/*
 * Keeps six boolean rule flags per item id (use in space, simulate, slow tick, material blacklist,
 * warmup cleanup whitelist and strong cleanup whitelist) and answers runtime questions about items
 * and placed blocks from them. On first use it loads a JSON registry cache of every item, its
 * block forms and its icon. That file is reused only when the game version, the mod list and the
 * current registries still match it. It then loads or seeds the JSON item config and compiles a
 * sorted index for paged browsing. Edits go through a Session holding its own copy of the flags;
 * saveSession writes the file and swaps in new runtime data, and export and import carry the same
 * flags through a snapshot JSON.
 */
package com.cyvitra.compactmachines.config;

import com.cyvitra.compactmachines.GggCompactMachines;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ConfigDebugService {
    /**
     * One pretty-printing instance is shared by the three JSON writers: the item config, the
     * registry cache and the snapshot export.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Number of entries per browsing page; snapshot() uses it to compute the page count and the
     * slice bounds.
     */
    private static final int PAGE_SIZE = 12;
    /**
     * Ids that default to both space use and simulation; matchesDefaultSimulateRule checks this
     * set before falling back to the complement of the space rule.
     */
    private static final Set<String> DEFAULT_TRIAL_ALLOW_BOTH = Set.of("minecraft:redstone", "minecraft:string");
    /**
     * Seed rules for space use. An entry ending in ":*" matches a whole namespace through
     * matchesRule; every other entry is compared exactly against the item id.
     */
    private static final Set<String> DEFAULT_TRIAL_ALLOW_IN_SPACE = Set.of(
        "ggg_moduleworks:*",
        "#compactmachines:shrinking_device",
        "compactmachines:personal_shrinking_device",
        "create:filter",
        "create:attribute_filter",
        "create:package_filter",
        "create:goggles",
        "create:wrench",
        "create:belt"
    );
    /**
     * Seeds material_blacklist for items whose own id or any block-form id is listed; it is
     * consulted only when default values are built.
     */
    private static final Set<String> DEFAULT_MATERIAL_BLACKLIST = Set.of(
        "create:belt",
        "create:belt_connector",
        "create:shaft"
    );
    /**
     * Seeds warmup_cleanup_whitelist, and only for items that have a block form.
     */
    private static final Set<String> DEFAULT_WARMUP_CLEANUP_WHITELIST = Set.of(
        "create:basin",
        "create:depot",
        "create:weighted_ejector",
        "minecraft:chest",
        "minecraft:trapped_chest",
        "minecraft:barrel"
    );
    /**
     * Seeds strong_cleanup_whitelist under the same block-form condition as the warmup list.
     */
    private static final Set<String> DEFAULT_STRONG_CLEANUP_WHITELIST = Set.of(
        "create:belt",
        "create:chute",
        "create:smart_chute",
        "create:andesite_funnel",
        "create:brass_funnel",
        "create:andesite_belt_funnel",
        "create:brass_belt_funnel",
        "create:basin",
        "create:depot",
        "create:weighted_ejector",
        "minecraft:chest",
        "minecraft:trapped_chest",
        "minecraft:barrel",
        "minecraft:hopper"
    );
    /**
     * Unlike the other default sets, this one is also enforced after seeding. A loaded slow_tick
     * value for a matching item is forced off, and isSlowTickBlock rejects these ids at query time
     * even if the config says otherwise.
     */
    private static final Set<String> DEFAULT_SLOW_TICK_EXCLUDES = Set.of(
        "create:belt",
        "create:belt_connector",
        "create:shaft",
        "create:andesite_encased_shaft",
        "create:brass_encased_shaft",
        "create:cogwheel",
        "create:large_cogwheel",
        "create:andesite_encased_cogwheel",
        "create:brass_encased_cogwheel",
        "create:andesite_encased_large_cogwheel",
        "create:brass_encased_large_cogwheel",
        "create:gearbox",
        "create:vertical_gearbox",
        "create:clutch",
        "create:gearshift",
        "create:sequenced_gearshift",
        "create:rotation_speed_controller",
        "create:encased_chain_drive",
        "create:adjustable_chain_gearshift",
        "create:creative_motor",
        "create:hand_crank",
        "create:water_wheel",
        "create:large_water_wheel",
        "create:steam_engine",
        "createaddition:electric_motor",
        "ggg_moduleworks:trial_stress_output"
    );
    /**
     * Block id to item id pairs. resolveMotherItemId returns these before any other lookup, and
     * blockFormIds adds each block to the block forms of the item it names.
     */
    private static final Map<String, String> SPECIAL_BLOCK_TO_ITEM_OVERRIDES = Map.of(
        "create:brass_belt_funnel", "create:brass_funnel",
        "create:andesite_belt_funnel", "create:andesite_funnel"
    );
    /**
     * Icon data URLs keyed by item id, filled by resolveInlineIconDataUrl. Nothing in this class
     * removes entries, so a registry cache rebuilt later in the same run reuses icons computed
     * earlier.
     */
    private static final Map<ResourceLocation, String> ITEM_ICON_CACHE = new HashMap<>();

    /**
     * Current flags, registry cache and index. getRuntimeData loads it lazily, and
     * reloadRuntimeRules and saveSession replace it as a whole rather than changing it in place.
     */
    private static RuntimeData runtimeData;

    private ConfigDebugService() {
    }

    /**
     * Rebuilds runtime data from disk and only then calls GggCompactMachinesConfig.load().
     * Sessions opened earlier keep their own copies and do not see the reload.
     */
    public static void reloadRuntimeRules() {
        runtimeData = loadRuntimeData();
        GggCompactMachinesConfig.load();
    }

    /**
     * Forces the lazy load now, so the file and registry work runs at the caller's chosen moment
     * instead of on the first query.
     */
    public static void ensureInitialized() {
        getRuntimeData();
    }

    /**
     * The session gets a key-sorted copy of the flags, so its toggles stay out of runtime queries
     * until saveSession. The registry cache is shared with the session, not copied.
     */
    public static Session openSession() {
        RuntimeData runtimeData = getRuntimeData();
        return new Session(copyItemConfigs(runtimeData.itemConfigs()), runtimeData.registryCache());
    }

    public static List<String> availableNamespaces() {
        return getRuntimeData().index().namespaces();
    }

    /**
     * Browses the saved runtime index, so unsaved session edits are not shown.
     */
    public static Snapshot snapshot(boolean unconfiguredOnly, String namespace, int page) {
        return snapshot(getRuntimeData().index(), unconfiguredOnly, namespace, page);
    }

    /**
     * A null session falls back to the runtime index, so callers can pass an optional session.
     */
    public static Snapshot snapshot(Session session, boolean unconfiguredOnly, String namespace, int page) {
        return snapshot(session != null ? session.index() : getRuntimeData().index(), unconfiguredOnly, namespace, page);
    }

    /**
     * Each call copies all flags and compiles a full index through openSession, only to look up
     * one entry.
     */
    public static Entry entryForItem(ResourceLocation itemId) {
        return entryForItem(openSession(), itemId);
    }

    /**
     * A null id returns null. Otherwise the session index is used, or the runtime index when there
     * is no session.
     */
    public static Entry entryForItem(Session session, ResourceLocation itemId) {
        if (itemId == null) {
            return null;
        }

        return session != null ? session.entryForItem(itemId) : getRuntimeData().index().entry(itemId);
    }

    /**
     * An empty stack is allowed in space, while canSimulate below rejects it. An id with no config
     * entry returns false.
     */
    public static boolean canUseInSpace(ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return false;
        }

        // Config keys are full id strings such as "minecraft:stone", the same form that
        // ResourceLocation.toString() produces.
        ItemConfig config = getRuntimeData().itemConfigs().get(itemId.toString());
        return config != null && config.canUseInSpace();
    }

    /**
     * Same lookup as canUseInSpace, except that an empty stack returns false.
     */
    public static boolean canSimulate(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return false;
        }

        ItemConfig config = getRuntimeData().itemConfigs().get(itemId.toString());
        return config != null && config.canSimulate();
    }

    /**
     * Checks the exclusion set against both the block id and its mother item before reading the
     * mother item's slow_tick flag. For example, the block "create:shaft" returns false at the
     * first check. A block absent from the cached block map returns false without reading any
     * config.
     */
    public static boolean isSlowTickBlock(ResourceLocation blockId) {
        if (blockId == null) {
            return false;
        }

        if (DEFAULT_SLOW_TICK_EXCLUDES.contains(blockId.toString())) {
            return false;
        }

        BlockRegistryEntry blockEntry = getRuntimeData().registryCache().blocksById().get(blockId.toString());
        if (blockEntry == null) {
            return false;
        }

        if (DEFAULT_SLOW_TICK_EXCLUDES.contains(blockEntry.motherItemId())) {
            return false;
        }

        ItemConfig config = getRuntimeData().itemConfigs().get(blockEntry.motherItemId());
        return config != null && config.slowTick();
    }

    /**
     * An id with its own item config decides directly, even if it is also a block id. Otherwise
     * the id is treated as a block, and the flag of its mother item is used. Blank or unknown ids
     * return false.
     */
    public static boolean isMaterialBlacklisted(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return false;
        }

        RuntimeData runtimeData = getRuntimeData();
        ItemConfig directConfig = runtimeData.itemConfigs().get(itemId);
        if (directConfig != null) {
            return directConfig.materialBlacklist();
        }

        BlockRegistryEntry blockEntry = runtimeData.registryCache().blocksById().get(itemId);
        if (blockEntry == null) {
            return false;
        }

        ItemConfig motherConfig = runtimeData.itemConfigs().get(blockEntry.motherItemId());
        return motherConfig != null && motherConfig.materialBlacklist();
    }

    public static boolean isWarmupCleanupWhitelisted(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return false;
        }

        // Only block ids are looked up here. An id with no block entry returns false even if an
        // item of that id is whitelisted.
        BlockRegistryEntry blockEntry = getRuntimeData().registryCache().blocksById().get(blockId);
        if (blockEntry == null) {
            return false;
        }

        ItemConfig config = getRuntimeData().itemConfigs().get(blockEntry.motherItemId());
        return config != null && config.warmupCleanupWhitelist();
    }

    /**
     * Resolves the block to its mother item and returns that item's strong_cleanup_whitelist flag.
     * A block with no mother item in the cache returns false.
     */
    public static boolean isStrongCleanupWhitelisted(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return false;
        }

        BlockRegistryEntry blockEntry = getRuntimeData().registryCache().blocksById().get(blockId);
        if (blockEntry == null) {
            return false;
        }

        ItemConfig config = getRuntimeData().itemConfigs().get(blockEntry.motherItemId());
        return config != null && config.strongCleanupWhitelist();
    }

    /**
     * Uses the strong cleanup whitelist flag rather than a flag of its own.
     */
    public static boolean isClearInventoryWhitelisted(String blockId) {
        return isStrongCleanupWhitelisted(blockId);
    }

    /**
     * Returns null for a null id, for a block with no cached mother item, or when the stored item
     * id fails to parse.
     */
    public static ResourceLocation materialItemId(ResourceLocation blockId) {
        if (blockId == null) {
            return null;
        }

        BlockRegistryEntry blockEntry = getRuntimeData().registryCache().blocksById().get(blockId.toString());
        if (blockEntry == null) {
            return null;
        }

        return ResourceLocation.tryParse(blockEntry.motherItemId());
    }

    /**
     * Exports the runtime index, so unsaved session toggles are not included. The config keys
     * written here are the ones importBundleAndReload reads back.
     */
    public static ExportResult exportExploreSnapshot() {
        RuntimeData runtimeData = getRuntimeData();
        CompiledIndex compiledIndex = runtimeData.index();
        List<Entry> entries = compiledIndex.entries();
        ModConfigPaths.ensureDirectories();
        Path target = ModConfigPaths.timestampedSnapshotFile();

        JsonObject root = new JsonObject();
        root.addProperty("format", "ggg_moduleworks_snapshot");
        root.addProperty("format_version", 2);
        root.addProperty("generated_at", Instant.now().toString());
        root.addProperty("item_count", entries.size());
        // The namespace list always starts with the "*" entry that compileIndex adds, so one is
        // subtracted. For "*", "create" and "minecraft" the count is 2. Math.max keeps the result
        // at 0 for an empty list.
        root.addProperty("namespace_count", Math.max(0, compiledIndex.namespaces().size() - 1));
        root.add("environment", environmentJson(runtimeData.registryCache().environmentFingerprint()));

        JsonArray items = new JsonArray();
        for (Entry entry : entries) {
            JsonObject itemObject = new JsonObject();
            itemObject.addProperty("item_id", entry.itemId().toString());
            itemObject.addProperty("display_name", entry.displayName());
            itemObject.addProperty("namespace", entry.namespace());
            itemObject.addProperty("path", entry.itemId().getPath());
            itemObject.addProperty("translation_key", entry.translationKey());
            itemObject.addProperty("has_world_form", entry.hasWorldForm());
            itemObject.addProperty("world_form_type", entry.worldFormType());
            itemObject.addProperty("has_block_form", entry.hasBlockForm());
            itemObject.addProperty("block_form_count_total", entry.blockFormIds().size());
            itemObject.add("block_form_ids", stringArray(entry.blockFormIds()));
            itemObject.addProperty("icon_data_url", entry.iconDataUrl());
            JsonObject configObject = new JsonObject();
            configObject.addProperty("can_use_in_space", entry.inSpaceOnly());
            configObject.addProperty("can_simulate", entry.inSimulationOnly());
            configObject.addProperty("slow_tick", entry.inSlowTick());
            configObject.addProperty("material_blacklist", entry.inMaterialBlacklist());
            configObject.addProperty("warmup_cleanup_whitelist", entry.inWarmupCleanupWhitelist());
            configObject.addProperty("strong_cleanup_whitelist", entry.inStrongCleanupWhitelist());
            configObject.addProperty("unconfigured", entry.unconfigured());
            itemObject.add("config", configObject);
            items.add(itemObject);
        }
        root.add("items", items);

        try {
            Files.createDirectories(target.getParent());
            try (Writer writer = Files.newBufferedWriter(target)) {
                GSON.toJson(root, writer);
            }
            // On failure the counts are still reported, and the message carries the exception
            // text, which may be null.
            return new ExportResult(true, target, entries.size(), Math.max(0, compiledIndex.namespaces().size() - 1), "ok");
        } catch (IOException exception) {
            GggCompactMachines.LOGGER.warn("Failed to export snapshot to {}", target, exception);
            return new ExportResult(false, target, entries.size(), Math.max(0, compiledIndex.namespaces().size() - 1), exception.getMessage());
        }
    }

    /**
     * Passes a null file name, which leaves the choice of file to
     * ModConfigPaths.resolveSnapshotImportPath.
     */
    public static ImportResult importBundleAndReload() {
        return importBundleAndReload(null);
    }

    /**
     * A missing file, a wrong root shape or a wrong format tag returns a failure with a short
     * reason code and leaves the config untouched. Only a parse that reaches the end overwrites
     * the item config file and reloads. RuntimeException is caught because Gson reports malformed
     * JSON that way.
     */
    public static ImportResult importBundleAndReload(String legacyFileName) {
        Path target = ModConfigPaths.resolveSnapshotImportPath(legacyFileName);
        if (!Files.exists(target)) {
            return new ImportResult(false, target, "snapshot_not_found");
        }

        try (Reader reader = Files.newBufferedReader(target)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (rootElement == null || !rootElement.isJsonObject()) {
                return new ImportResult(false, target, "snapshot_invalid_root");
            }

            JsonObject root = rootElement.getAsJsonObject();
            if (!"ggg_moduleworks_snapshot".equals(readString(root, "format"))) {
                return new ImportResult(false, target, "snapshot_invalid_format");
            }

            // A snapshot whose items are all skipped still succeeds and writes an empty items
            // object. The reload then gives every cached registry item its default-rule values
            // through parseItemConfig.
            if (!root.has("items") || !root.get("items").isJsonArray()) {
                return new ImportResult(false, target, "snapshot_missing_items");
            }

            // A later entry with the same item id overwrites an earlier one. Insertion order does
            // not matter, because writeItemConfig sorts by key.
            LinkedHashMap<String, ItemConfig> importedConfig = new LinkedHashMap<>();
            for (JsonElement itemElement : root.getAsJsonArray("items")) {
                if (!itemElement.isJsonObject()) {
                    continue;
                }

                JsonObject itemObject = itemElement.getAsJsonObject();
                String itemId = readString(itemObject, "item_id");
                if (itemId.isBlank()) {
                    continue;
                }

                // A missing or non-object config makes every readBoolean below return false, so
                // the item is stored with all flags off.
                JsonObject configObject = itemObject.has("config") && itemObject.get("config").isJsonObject()
                    ? itemObject.getAsJsonObject("config")
                    : null;

                // Flags are taken as written, with no block-form check. The reload through
                // parseItemConfig then drops ids that are not in the registry cache and clears the
                // block-only flags on items without a block form. The alternate key
                // weak_cleanup_whitelist also sets the warmup flag.
                importedConfig.put(itemId, new ItemConfig(
                    readBoolean(configObject, "can_use_in_space"),
                    readBoolean(configObject, "can_simulate"),
                    readBoolean(configObject, "slow_tick"),
                    readBoolean(configObject, "material_blacklist"),
                    readBoolean(configObject, "warmup_cleanup_whitelist") || readBoolean(configObject, "weak_cleanup_whitelist"),
                    readBoolean(configObject, "strong_cleanup_whitelist")
                ));
            }

            // The whole item config file is replaced. Items absent from the snapshot therefore get
            // default-rule values on the reload instead of keeping their old flags.
            writeItemConfig(importedConfig);
            reloadRuntimeRules();
            return new ImportResult(true, target, "ok");
        } catch (RuntimeException | IOException exception) {
            GggCompactMachines.LOGGER.warn("Failed to import snapshot {}", target, exception);
            return new ImportResult(false, target, exception.getMessage());
        }
    }

    /**
     * Opens a fresh session, applies one toggle and saves at once, which rewrites the file and
     * swaps the runtime data.
     */
    public static void toggle(ResourceLocation itemId, Column column) {
        Session session = openSession();
        toggle(session, itemId, column);
        saveSession(session);
    }

    /**
     * A null id or a null session is ignored. An id with no entry starts from all-false flags, so
     * toggling it adds an entry to the session map.
     */
    public static void toggle(Session session, ResourceLocation itemId, Column column) {
        if (itemId == null || session == null) {
            return;
        }

        String key = itemId.toString();
        ItemConfig current = session.itemConfigs().getOrDefault(key, ItemConfig.DEFAULT);
        // Each column flips exactly one flag. ItemConfig is immutable, so the new record replaces
        // the old one in the map.
        ItemConfig updated = switch (column) {
            case SPACE_ONLY -> current.withCanUseInSpace(!current.canUseInSpace());
            case SIMULATION_ONLY -> current.withCanSimulate(!current.canSimulate());
            case SLOW_TICK -> current.withSlowTick(!current.slowTick());
            case MATERIAL_BLACKLIST -> current.withMaterialBlacklist(!current.materialBlacklist());
            case WARMUP_CLEANUP_WHITELIST -> current.withWarmupCleanupWhitelist(!current.warmupCleanupWhitelist());
            case STRONG_CLEANUP_WHITELIST -> current.withStrongCleanupWhitelist(!current.strongCleanupWhitelist());
        };

        session.itemConfigs().put(key, updated);
        // Recompiles the session index, so session snapshots and entryForItem show the new flag
        // immediately.
        session.markDirty();
        RuntimeExportLogger.log(
            "CONFIG",
            "toggle item=" + itemId
                + " column=" + column
                + " space=" + updated.canUseInSpace()
                + " simulate=" + updated.canSimulate()
                + " slow=" + updated.slowTick()
                + " material=" + updated.materialBlacklist()
                + " warmup_cleanup=" + updated.warmupCleanupWhitelist()
                + " strong_cleanup=" + updated.strongCleanupWhitelist()
        );
    }

    /**
     * A null or clean session writes nothing. Otherwise the steps run in order: the file is
     * written, the runtime data is replaced, the session is marked clean, and
     * GggCompactMachinesConfig.load() runs last, after the new runtime data is in place.
     */
    public static void saveSession(Session session) {
        if (session == null || !session.dirty()) {
            return;
        }

        // writeItemConfig logs and returns when an I/O error occurs, so the runtime swap below
        // still happens even if the file was not written.
        writeItemConfig(session.itemConfigs());
        // The runtime map is a copy, so later toggles through this same session stay unsaved
        // until the next save.
        runtimeData = new RuntimeData(
            copyItemConfigs(session.itemConfigs()),
            session.registryCache(),
            compileIndex(session.itemConfigs(), session.registryCache())
        );
        session.markClean();
        GggCompactMachinesConfig.load();
    }

    /**
     * Pages are computed after filtering. For example, 25 matching entries give a pageCount of (25
     * + 11) / 12 = 3, and a requested page 5 is clamped to 2, giving start 24 and end 25, so one
     * entry. With no matches pageCount is still 1, and page 0 is empty because start 0 is not
     * below size 0. Negative pages clamp to 0.
     */
    private static Snapshot snapshot(CompiledIndex compiledIndex, boolean unconfiguredOnly, String namespace, int page) {
        List<String> namespaces = compiledIndex.namespaces();
        String normalizedNamespace = normalizeNamespaceFilter(namespace);
        List<Entry> filteredEntries = filterEntries(compiledIndex.entries(), unconfiguredOnly, normalizedNamespace);
        int pageCount = Math.max(1, (filteredEntries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int currentPage = Math.max(0, Math.min(page, pageCount - 1));
        int start = currentPage * PAGE_SIZE;
        int end = Math.min(filteredEntries.size(), start + PAGE_SIZE);
        // subList is a view of filteredEntries; List.copyOf below detaches it into its own list.
        List<Entry> pageEntries = start >= filteredEntries.size() ? List.of() : filteredEntries.subList(start, end);
        return new Snapshot(
            List.copyOf(namespaces),
            List.copyOf(pageEntries),
            filteredEntries.size(),
            currentPage,
            pageCount,
            unconfiguredOnly,
            normalizedNamespace
        );
    }

    /**
     * The caller has already normalized namespace, so "*" means every namespace and any other
     * value must equal the entry's namespace exactly.
     */
    private static List<Entry> filterEntries(List<Entry> entries, boolean unconfiguredOnly, String namespace) {
        ArrayList<Entry> filtered = new ArrayList<>();
        for (Entry entry : entries) {
            if (!"*".equals(namespace) && !namespace.equals(entry.namespace())) {
                continue;
            }
            if (unconfiguredOnly && !entry.unconfigured()) {
                continue;
            }
            filtered.add(entry);
        }
        return filtered;
    }

    /**
     * Loads on the first call only. Later calls return the same instance until a reload or a save
     * replaces it.
     */
    private static RuntimeData getRuntimeData() {
        if (runtimeData == null) {
            runtimeData = loadRuntimeData();
        }
        return runtimeData;
    }

    /**
     * The registry cache must come first, because the item config is parsed and seeded against its
     * item metadata.
     */
    private static RuntimeData loadRuntimeData() {
        ModConfigPaths.ensureDirectories();

        RegistryCache registryCache = loadOrBuildRegistryCache();
        LinkedHashMap<String, ItemConfig> itemConfigs = loadOrCreateItemConfig(registryCache);
        return new RuntimeData(itemConfigs, registryCache, compileIndex(itemConfigs, registryCache));
    }

    /**
     * The cached file is reused only when its format tag and environment block parse and the game
     * version and sorted mod list equal the current ones. Every current item and mapped block must
     * also be present with a usable name. Any read or parse failure is logged and leads to a
     * rebuild, which is written back to disk.
     */
    private static RegistryCache loadOrBuildRegistryCache() {
        EnvironmentFingerprint currentFingerprint = currentEnvironmentFingerprint();
        Path target = ModConfigPaths.registryCacheFile();
        if (Files.exists(target)) {
            try (Reader reader = Files.newBufferedReader(target)) {
                JsonElement rootElement = JsonParser.parseReader(reader);
                if (rootElement != null && rootElement.isJsonObject()) {
                    RegistryCache cache = parseRegistryCache(rootElement.getAsJsonObject());
                    if (cache != null
                        && currentFingerprint.sameEnvironment(cache.environmentFingerprint())
                        && cacheMatchesCurrentRegistry(cache)) {
                        return cache;
                    }
                }
            } catch (RuntimeException | IOException exception) {
                GggCompactMachines.LOGGER.warn("Failed to read registry cache {}, rebuilding", target, exception);
            }
        }

        RegistryCache rebuilt = buildRegistryCache(currentFingerprint);
        writeRegistryCache(rebuilt);
        return rebuilt;
    }

    /**
     * Walks the live registries, not the cache. Every non-air item must be cached, and every block
     * that has a mother item must appear in the block map. A cached name that was a placeholder
     * but now resolves to real text also forces a rebuild.
     */
    private static boolean cacheMatchesCurrentRegistry(RegistryCache cache) {
        if (cache == null) {
            return false;
        }

        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            if (itemId == null || item == Items.AIR) {
                continue;
            }

            ItemMetadata cachedItem = cache.itemsById().get(itemId.toString());
            if (cachedItem == null) {
                return false;
            }

            if (shouldInvalidateCachedItemName(itemId, cachedItem)) {
                return false;
            }
        }

        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
            if (blockId == null) {
                continue;
            }

            ResourceLocation motherItemId = resolveMotherItemId(blockId, block);
            if (motherItemId == null) {
                continue;
            }

            BlockRegistryEntry cachedBlock = cache.blocksById().get(blockId.toString());
            if (cachedBlock == null) {
                return false;
            }

            if (shouldInvalidateCachedBlockName(blockId, cachedBlock)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares the cached item name with the name TrialTemplateData gives for the item now.
     */
    private static boolean shouldInvalidateCachedItemName(ResourceLocation itemId, ItemMetadata cachedItem) {
        if (itemId == null || cachedItem == null) {
            return false;
        }

        String currentName = TrialTemplateData.itemDisplayName(itemId);
        return shouldInvalidateCachedDisplayName(cachedItem.displayName(), currentName);
    }

    /**
     * Compares the cached block name with the block's current name from the live registry.
     */
    private static boolean shouldInvalidateCachedBlockName(ResourceLocation blockId, BlockRegistryEntry cachedBlock) {
        if (blockId == null || cachedBlock == null) {
            return false;
        }

        String currentName = BuiltInRegistries.BLOCK.get(blockId).getName().getString();
        return shouldInvalidateCachedDisplayName(cachedBlock.displayName(), currentName);
    }

    /**
     * Only a change from placeholder to real text invalidates the cache. A real cached name that
     * now reads as a placeholder, or any other rename, keeps the cache.
     */
    private static boolean shouldInvalidateCachedDisplayName(String cachedName, String currentName) {
        return isPlaceholderDisplayName(cachedName) && !isPlaceholderDisplayName(currentName);
    }

    // A name made only of question marks or replacement characters counts as a missing translation.
    private static boolean isPlaceholderDisplayName(String name) {
        // Null and blank names count as placeholders too. An empty cached name therefore triggers
        // a rebuild once the current name becomes real. For example, "???" is a placeholder, while
        // "?a" is not.
        if (name == null || name.isBlank()) {
            return true;
        }

        String trimmed = name.trim();
        for (int index = 0; index < trimmed.length(); index++) {
            char current = trimmed.charAt(index);
            if (current != '?' && current != '？' && current != '\uFFFD') {
                return false;
            }
        }
        return true;
    }

    /**
     * A file that parses to a non-empty map is kept, and slow tick corrections are written back
     * only when something changed. A missing file, a read error or an empty result regenerates
     * defaults for every cached item and overwrites the file.
     */
    private static LinkedHashMap<String, ItemConfig> loadOrCreateItemConfig(RegistryCache registryCache) {
        Path target = ModConfigPaths.itemConfigFile();
        if (Files.exists(target)) {
            try (Reader reader = Files.newBufferedReader(target)) {
                JsonElement rootElement = JsonParser.parseReader(reader);
                if (rootElement != null && rootElement.isJsonObject()) {
                    LinkedHashMap<String, ItemConfig> parsed = parseItemConfig(rootElement.getAsJsonObject(), registryCache);
                    if (!parsed.isEmpty()) {
                        if (normalizeItemConfig(parsed, registryCache)) {
                            writeItemConfig(parsed);
                        }
                        return parsed;
                    }
                }
            } catch (RuntimeException | IOException exception) {
                GggCompactMachines.LOGGER.warn("Failed to read item config {}, regenerating", target, exception);
            }
        }

        LinkedHashMap<String, ItemConfig> defaults = buildDefaultItemConfig(registryCache);
        writeItemConfig(defaults);
        return defaults;
    }

    /**
     * The first pass reads stored entries, skipping non-object values and ids that are not in the
     * registry cache. The second pass seeds default-rule values for cached items the file did not
     * mention. Without an "items" object the method returns an empty map, which makes the caller
     * regenerate everything.
     */
    private static LinkedHashMap<String, ItemConfig> parseItemConfig(JsonObject root, RegistryCache registryCache) {
        LinkedHashMap<String, ItemConfig> parsed = new LinkedHashMap<>();
        JsonObject itemObject = root.has("items") && root.get("items").isJsonObject() ? root.getAsJsonObject("items") : null;
        if (itemObject == null) {
            return parsed;
        }

        for (Map.Entry<String, JsonElement> entry : itemObject.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }

            String itemId = entry.getKey();
            ItemMetadata metadata = registryCache.itemsById().get(itemId);
            if (metadata == null) {
                continue;
            }

            JsonObject config = entry.getValue().getAsJsonObject();
            // clear_inventory_whitelist is read as an alternate key for strong_cleanup_whitelist,
            // which matches isClearInventoryWhitelisted sharing that flag.
            boolean legacyClearInventoryWhitelist = metadata.hasBlockForm() && readBoolean(config, "clear_inventory_whitelist");
            // slow_tick, both cleanup flags and their alternate keys hold only for items with a
            // block form. slow_tick is also forced off for ids in the exclusion set, so
            // "create:shaft" stored with slow_tick true loads as false.
            boolean slowTickValue = metadata.hasBlockForm() && readBoolean(config, "slow_tick") && !shouldNeverSlowTick(itemId, metadata);
            parsed.put(itemId, new ItemConfig(
                readBoolean(config, "can_use_in_space"),
                readBoolean(config, "can_simulate"),
                slowTickValue,
                readBoolean(config, "material_blacklist"),
                metadata.hasBlockForm() && (readBoolean(config, "warmup_cleanup_whitelist") || readBoolean(config, "weak_cleanup_whitelist")),
                metadata.hasBlockForm() && (readBoolean(config, "strong_cleanup_whitelist") || legacyClearInventoryWhitelist)
            ));
        }

        // Iterates the cache keys, so every cached item ends up in the returned map. The values
        // seeded here equal what buildDefaultItemConfig gives the same item.
        for (String itemId : registryCache.itemsById().keySet()) {
            if (parsed.containsKey(itemId)) {
                continue;
            }

            ItemMetadata metadata = registryCache.itemsById().get(itemId);
            if (metadata == null) {
                parsed.put(itemId, ItemConfig.DEFAULT);
                continue;
            }

            boolean canUseInSpace = matchesDefaultSpaceRule(itemId, metadata);
            boolean canSimulate = matchesDefaultSimulateRule(itemId, metadata);
            boolean slowTick = metadata.hasBlockForm() && matchesDefaultSlowTickRule(itemId, metadata);
            boolean materialBlacklist = matchesDefaultMaterialRule(itemId, metadata);
            boolean warmupCleanupWhitelist = metadata.hasBlockForm() && matchesDefaultWarmupCleanupRule(itemId, metadata);
            boolean strongCleanupWhitelist = metadata.hasBlockForm() && matchesDefaultStrongCleanupRule(itemId, metadata);
            parsed.put(itemId, new ItemConfig(canUseInSpace, canSimulate, slowTick, materialBlacklist, warmupCleanupWhitelist, strongCleanupWhitelist));
        }

        return parsed;
    }

    /**
     * Applies the same per-item rules as the second pass of parseItemConfig to every cached item,
     * in cache order.
     */
    private static LinkedHashMap<String, ItemConfig> buildDefaultItemConfig(RegistryCache registryCache) {
        LinkedHashMap<String, ItemConfig> defaults = new LinkedHashMap<>();
        for (ItemMetadata metadata : registryCache.itemsById().values()) {
            String itemId = metadata.itemId();
            boolean canUseInSpace = matchesDefaultSpaceRule(itemId, metadata);
            boolean canSimulate = matchesDefaultSimulateRule(itemId, metadata);
            boolean slowTick = metadata.hasBlockForm() && matchesDefaultSlowTickRule(itemId, metadata);
            boolean materialBlacklist = matchesDefaultMaterialRule(itemId, metadata);
            boolean warmupCleanupWhitelist = metadata.hasBlockForm() && matchesDefaultWarmupCleanupRule(itemId, metadata);
            boolean strongCleanupWhitelist = metadata.hasBlockForm() && matchesDefaultStrongCleanupRule(itemId, metadata);
            defaults.put(itemId, new ItemConfig(canUseInSpace, canSimulate, slowTick, materialBlacklist, warmupCleanupWhitelist, strongCleanupWhitelist));
        }
        return defaults;
    }

    /**
     * For example, "minecraft:redstone" is allowed through the allow-both set and
     * "ggg_moduleworks:anything" through the namespace wildcard. Otherwise, any item whose world
     * form type is not "none", such as a block item, is allowed.
     */
    private static boolean matchesDefaultSpaceRule(String itemId, ItemMetadata metadata) {
        if (DEFAULT_TRIAL_ALLOW_BOTH.contains(itemId)) {
            return true;
        }

        for (String rule : DEFAULT_TRIAL_ALLOW_IN_SPACE) {
            if (matchesRule(itemId, rule)) {
                return true;
            }
        }

        return metadata.hasWorldForm();
    }

    /**
     * Mostly the opposite of the space rule. The allow-both ids are true for both rules, and
     * anything in the ggg_moduleworks namespace is never simulated, even though the wildcard gives
     * it space use. For example, a block item gets space true and simulate false, while an item
     * with no world form gets space false and simulate true.
     */
    private static boolean matchesDefaultSimulateRule(String itemId, ItemMetadata metadata) {
        if ("ggg_moduleworks".equals(metadata.namespace())) {
            return false;
        }

        if (DEFAULT_TRIAL_ALLOW_BOTH.contains(itemId)) {
            return true;
        }

        return !matchesDefaultSpaceRule(itemId, metadata);
    }

    private static boolean matchesDefaultSlowTickRule(String itemId, ItemMetadata metadata) {
        return !shouldNeverSlowTick(itemId, metadata);
    }

    /**
     * Corrects only slow_tick, and returns whether any entry changed so the caller rewrites the
     * file only then. Replacing values through Map.Entry.setValue is allowed while iterating a
     * LinkedHashMap.
     */
    private static boolean normalizeItemConfig(LinkedHashMap<String, ItemConfig> itemConfigs, RegistryCache registryCache) {
        boolean changed = false;
        for (Map.Entry<String, ItemConfig> entry : itemConfigs.entrySet()) {
            ItemConfig config = entry.getValue();
            if (config == null || !config.slowTick()) {
                continue;
            }

            ItemMetadata metadata = registryCache.itemsById().get(entry.getKey());
            if (metadata == null || !shouldNeverSlowTick(entry.getKey(), metadata)) {
                continue;
            }

            entry.setValue(config.withSlowTick(false));
            changed = true;
        }
        return changed;
    }

    /**
     * Matches on the item id or on any of its block-form ids. For example, an item whose block
     * forms include "create:shaft" is excluded even when its own id is not listed.
     */
    private static boolean shouldNeverSlowTick(String itemId, ItemMetadata metadata) {
        if (DEFAULT_SLOW_TICK_EXCLUDES.contains(itemId)) {
            return true;
        }

        for (String blockFormId : metadata.blockFormIds()) {
            if (DEFAULT_SLOW_TICK_EXCLUDES.contains(blockFormId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same item-or-block-form membership test as shouldNeverSlowTick, run against the material
     * blacklist seeds.
     */
    private static boolean matchesDefaultMaterialRule(String itemId, ItemMetadata metadata) {
        if (DEFAULT_MATERIAL_BLACKLIST.contains(itemId)) {
            return true;
        }

        for (String blockFormId : metadata.blockFormIds()) {
            if (DEFAULT_MATERIAL_BLACKLIST.contains(blockFormId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same membership test, run against the warmup seeds; callers add the block-form
     * requirement.
     */
    private static boolean matchesDefaultWarmupCleanupRule(String itemId, ItemMetadata metadata) {
        if (DEFAULT_WARMUP_CLEANUP_WHITELIST.contains(itemId)) {
            return true;
        }

        for (String blockFormId : metadata.blockFormIds()) {
            if (DEFAULT_WARMUP_CLEANUP_WHITELIST.contains(blockFormId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same membership test, run against the strong cleanup seeds; callers add the block-form
     * requirement.
     */
    private static boolean matchesDefaultStrongCleanupRule(String itemId, ItemMetadata metadata) {
        if (DEFAULT_STRONG_CLEANUP_WHITELIST.contains(itemId)) {
            return true;
        }

        for (String blockFormId : metadata.blockFormIds()) {
            if (DEFAULT_STRONG_CLEANUP_WHITELIST.contains(blockFormId)) {
                return true;
            }
        }

        return false;
    }

    // Rules ending in ":*" match every id in that namespace; others must match exactly.
    private static boolean matchesRule(String itemId, String rule) {
        if (rule == null || rule.isBlank()) {
            return false;
        }

        if (rule.endsWith(":*")) {
            // The prefix keeps the colon, so "ggg_moduleworks:*" becomes "ggg_moduleworks:". It
            // therefore does not match an id in a namespace that only starts with the same
            // letters, such as "ggg_moduleworks_extra:x".
            String prefix = rule.substring(0, rule.length() - 1);
            return itemId.startsWith(prefix);
        }

        return rule.equals(itemId);
    }

    /**
     * Writes every entry sorted by key and replaces the file. An I/O failure is only logged, and
     * the method returns normally either way.
     */
    private static void writeItemConfig(Map<String, ItemConfig> itemConfigs) {
        JsonObject root = new JsonObject();
        root.addProperty("format", "ggg_moduleworks_item_config");
        root.addProperty("format_version", 1);
        root.addProperty("generated_at", Instant.now().toString());

        JsonObject items = new JsonObject();
        itemConfigs.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                JsonObject itemObject = new JsonObject();
                itemObject.addProperty("can_use_in_space", entry.getValue().canUseInSpace());
                itemObject.addProperty("can_simulate", entry.getValue().canSimulate());
                itemObject.addProperty("slow_tick", entry.getValue().slowTick());
                itemObject.addProperty("material_blacklist", entry.getValue().materialBlacklist());
                itemObject.addProperty("warmup_cleanup_whitelist", entry.getValue().warmupCleanupWhitelist());
                itemObject.addProperty("strong_cleanup_whitelist", entry.getValue().strongCleanupWhitelist());
                items.add(entry.getKey(), itemObject);
            });
        root.add("items", items);

        Path target = ModConfigPaths.itemConfigFile();
        try {
            Files.createDirectories(target.getParent());
            try (Writer writer = Files.newBufferedWriter(target)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            GggCompactMachines.LOGGER.warn("Failed to write item config {}", target, exception);
        }
    }

    /**
     * Returns null, which makes the caller rebuild, when the format tag differs, the environment
     * block is absent, or it has a blank game version. Items without an id and blocks without a
     * mother item id are skipped rather than failing the whole cache.
     */
    private static RegistryCache parseRegistryCache(JsonObject root) {
        if (!"ggg_moduleworks_registry_cache".equals(readString(root, "format"))) {
            return null;
        }

        JsonObject environmentObject = root.has("environment") && root.get("environment").isJsonObject()
            ? root.getAsJsonObject("environment")
            : null;
        if (environmentObject == null) {
            return null;
        }

        EnvironmentFingerprint fingerprint = parseEnvironment(environmentObject);
        if (fingerprint == null) {
            return null;
        }

        LinkedHashMap<String, ItemMetadata> items = new LinkedHashMap<>();
        // Items are stored as an array in cache order, while blocks below are stored as an object
        // keyed by block id.
        JsonArray itemsArray = root.has("items") && root.get("items").isJsonArray() ? root.getAsJsonArray("items") : null;
        if (itemsArray != null) {
            for (JsonElement element : itemsArray) {
                if (!element.isJsonObject()) {
                    continue;
                }

                JsonObject itemObject = element.getAsJsonObject();
                String itemId = readString(itemObject, "item_id");
                if (itemId.isBlank()) {
                    continue;
                }

                items.put(itemId, new ItemMetadata(
                    itemId,
                    readString(itemObject, "display_name"),
                    readString(itemObject, "namespace"),
                    readString(itemObject, "translation_key"),
                    readBoolean(itemObject, "has_world_form"),
                    readString(itemObject, "world_form_type"),
                    readBoolean(itemObject, "has_block_form"),
                    readStringList(itemObject, "block_form_ids"),
                    readString(itemObject, "icon_data_url")
                ));
            }
        }

        LinkedHashMap<String, BlockRegistryEntry> blocks = new LinkedHashMap<>();
        JsonObject blockToItemObject = root.has("block_to_item") && root.get("block_to_item").isJsonObject()
            ? root.getAsJsonObject("block_to_item")
            : null;
        if (blockToItemObject != null) {
            for (Map.Entry<String, JsonElement> entry : blockToItemObject.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }

                JsonObject blockObject = entry.getValue().getAsJsonObject();
                String motherItemId = readString(blockObject, "mother_item_id");
                if (motherItemId.isBlank()) {
                    continue;
                }

                blocks.put(entry.getKey(), new BlockRegistryEntry(
                    entry.getKey(),
                    motherItemId,
                    readString(blockObject, "display_name"),
                    readString(blockObject, "translation_key")
                ));
            }
        }

        return new RegistryCache(fingerprint, items, blocks);
    }

    /**
     * Writes items in map order, which is registry order for a freshly built cache, and blocks
     * sorted by id. parseRegistryCache reads both shapes back.
     */
    private static void writeRegistryCache(RegistryCache registryCache) {
        JsonObject root = new JsonObject();
        root.addProperty("format", "ggg_moduleworks_registry_cache");
        root.addProperty("format_version", 1);
        root.addProperty("generated_at", Instant.now().toString());
        root.add("environment", environmentJson(registryCache.environmentFingerprint()));

        JsonArray items = new JsonArray();
        registryCache.itemsById().values().forEach(metadata -> {
            JsonObject itemObject = new JsonObject();
            itemObject.addProperty("item_id", metadata.itemId());
            itemObject.addProperty("display_name", metadata.displayName());
            itemObject.addProperty("namespace", metadata.namespace());
            itemObject.addProperty("translation_key", metadata.translationKey());
            itemObject.addProperty("has_world_form", metadata.hasWorldForm());
            itemObject.addProperty("world_form_type", metadata.worldFormType());
            itemObject.addProperty("has_block_form", metadata.hasBlockForm());
            itemObject.add("block_form_ids", stringArray(metadata.blockFormIds()));
            itemObject.addProperty("icon_data_url", metadata.iconDataUrl());
            items.add(itemObject);
        });
        root.add("items", items);

        JsonObject blocks = new JsonObject();
        registryCache.blocksById().entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                BlockRegistryEntry blockEntry = entry.getValue();
                JsonObject blockObject = new JsonObject();
                blockObject.addProperty("mother_item_id", blockEntry.motherItemId());
                blockObject.addProperty("display_name", blockEntry.displayName());
                blockObject.addProperty("translation_key", blockEntry.translationKey());
                blocks.add(entry.getKey(), blockObject);
            });
        root.add("block_to_item", blocks);

        Path target = ModConfigPaths.registryCacheFile();
        try {
            Files.createDirectories(target.getParent());
            try (Writer writer = Files.newBufferedWriter(target)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            GggCompactMachines.LOGGER.warn("Failed to write registry cache {}", target, exception);
        }
    }

    /**
     * Scans every registered item, then every registered block. Each item gets its display name,
     * its block forms and an inline icon. A block with no resolvable mother item is left out of
     * the block map, so block queries on it return false or null.
     */
    private static RegistryCache buildRegistryCache(EnvironmentFingerprint environmentFingerprint) {
        LinkedHashMap<String, ItemMetadata> items = new LinkedHashMap<>();
        LinkedHashMap<String, BlockRegistryEntry> blocks = new LinkedHashMap<>();

        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            if (itemId == null || item == Items.AIR) {
                continue;
            }

            String displayName = TrialTemplateData.itemDisplayName(itemId);
            List<ResourceLocation> blockFormIds = blockFormIds(item, itemId, displayName);
            List<String> blockFormIdStrings = blockFormIds.stream().map(ResourceLocation::toString).toList();
            // Icon resolution reads resource files and encodes images; ITEM_ICON_CACHE keeps it
            // from repeating for the same item id.
            String iconDataUrl = resolveInlineIconDataUrl(itemId, displayName, blockFormIdStrings);
            ItemMetadata metadata = new ItemMetadata(
                itemId.toString(),
                displayName,
                itemId.getNamespace(),
                item.getDescriptionId(),
                hasWorldForm(new net.minecraft.world.item.ItemStack(item)),
                worldFormType(new net.minecraft.world.item.ItemStack(item)),
                !blockFormIds.isEmpty(),
                blockFormIdStrings,
                iconDataUrl
            );
            items.put(itemId.toString(), metadata);
        }

        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
            if (blockId == null) {
                continue;
            }

            ResourceLocation motherItemId = resolveMotherItemId(blockId, block);
            if (motherItemId == null) {
                continue;
            }

            blocks.put(blockId.toString(), new BlockRegistryEntry(
                blockId.toString(),
                motherItemId.toString(),
                block.getName().getString(),
                block.getDescriptionId()
            ));
        }

        return new RegistryCache(environmentFingerprint, items, blocks);
    }

    /**
     * Tries three sources in order: the override table, then the block's own item, then the first
     * same-namespace item in registry order whose normalized path, description id or display name
     * matches the block. Returns null when none of these match.
     */
    private static ResourceLocation resolveMotherItemId(ResourceLocation blockId, Block block) {
        String override = SPECIAL_BLOCK_TO_ITEM_OVERRIDES.get(blockId.toString());
        if (override != null) {
            return ResourceLocation.tryParse(override);
        }

        Item directItem = block.asItem();
        // Items.AIR means the block has no item of its own, so it falls through to the name
        // heuristics.
        if (directItem != Items.AIR) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(directItem);
            if (itemId != null) {
                return itemId;
            }
        }

        String normalizedBlockPath = normalizedBlockFormPath(blockId.getPath());
        String blockDescriptionId = block.getDescriptionId();
        String blockName = block.getName().getString();

        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            if (itemId == null || item == Items.AIR) {
                continue;
            }

            if (!itemId.getNamespace().equals(blockId.getNamespace())) {
                continue;
            }

            // For example, a block path "foo_wall_sign" normalizes to "foo_sign" and matches an
            // item with that path in the same namespace.
            if (normalizedBlockPath.equals(normalizedBlockFormPath(itemId.getPath()))
                || blockDescriptionId.equals(item.getDescriptionId())
                || blockName.equals(TrialTemplateData.itemDisplayName(itemId))) {
                return itemId;
            }
        }

        return null;
    }

    /**
     * The fingerprint is the game version name plus "modid:version" for every loaded mod. The list
     * is sorted so it compares equal regardless of load order.
     */
    private static EnvironmentFingerprint currentEnvironmentFingerprint() {
        String minecraftVersion = SharedConstants.getCurrentVersion().getName();
        ArrayList<String> mods = new ArrayList<>();
        for (IModInfo modInfo : ModList.get().getMods()) {
            mods.add(modInfo.getModId() + ":" + modInfo.getVersion());
        }
        mods.sort(String::compareTo);
        return new EnvironmentFingerprint(minecraftVersion, mods);
    }

    /**
     * A blank game version makes the whole cache unusable. The mod list is read as stored, so its
     * order must match the sorted current list.
     */
    private static EnvironmentFingerprint parseEnvironment(JsonObject root) {
        String minecraftVersion = readString(root, "minecraft_version");
        if (minecraftVersion.isBlank()) {
            return null;
        }

        return new EnvironmentFingerprint(minecraftVersion, readStringList(root, "mods"));
    }

    private static JsonObject environmentJson(EnvironmentFingerprint environmentFingerprint) {
        JsonObject root = new JsonObject();
        root.addProperty("minecraft_version", environmentFingerprint.minecraftVersion());
        root.add("mods", stringArray(environmentFingerprint.mods()));
        return root;
    }

    /**
     * An item is unconfigured when none of its six flags is set, and items with no config entry
     * use all-false flags. Ids that fail to parse are skipped. The returned lists and map cannot
     * be modified.
     */
    private static CompiledIndex compileIndex(Map<String, ItemConfig> itemConfigs, RegistryCache registryCache) {
        ArrayList<Entry> entries = new ArrayList<>();
        LinkedHashMap<ResourceLocation, Entry> byItemId = new LinkedHashMap<>();
        LinkedHashSet<String> namespaces = new LinkedHashSet<>();
        namespaces.add("*");

        // Sorting by namespace, then display name, then id keeps pages stable between compiles.
        // Namespaces are added in that same order, so the list is "*" followed by the namespaces
        // in sorted order.
        registryCache.itemsById().values().stream()
            .sorted(Comparator.comparing(ItemMetadata::namespace)
                .thenComparing(ItemMetadata::displayName)
                .thenComparing(ItemMetadata::itemId))
            .forEach(metadata -> {
                ItemConfig itemConfig = itemConfigs.getOrDefault(metadata.itemId(), ItemConfig.DEFAULT);
                ResourceLocation itemId = ResourceLocation.tryParse(metadata.itemId());
                if (itemId == null) {
                    // The return exits only this lambda call, so only this item is skipped.
                    return;
                }

                Entry entry = new Entry(
                    itemId,
                    metadata.displayName(),
                    metadata.namespace(),
                    metadata.translationKey(),
                    metadata.hasWorldForm(),
                    metadata.worldFormType(),
                    metadata.blockFormIds(),
                    metadata.iconDataUrl(),
                    !itemConfig.any(),
                    itemConfig.canUseInSpace(),
                    itemConfig.canSimulate(),
                    itemConfig.slowTick(),
                    itemConfig.materialBlacklist(),
                    itemConfig.warmupCleanupWhitelist(),
                    itemConfig.strongCleanupWhitelist()
                );

                entries.add(entry);
                byItemId.put(itemId, entry);
                namespaces.add(metadata.namespace());
            });

        return new CompiledIndex(List.copyOf(entries), Collections.unmodifiableMap(byItemId), List.copyOf(namespaces));
    }

    /**
     * Returns a new mutable map in key order. The ItemConfig values are immutable records, so
     * sharing them between copies does not let an edit through one map change the other.
     */
    private static LinkedHashMap<String, ItemConfig> copyItemConfigs(Map<String, ItemConfig> itemConfigs) {
        LinkedHashMap<String, ItemConfig> copy = new LinkedHashMap<>();
        itemConfigs.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> copy.put(entry.getKey(), entry.getValue()));
        return copy;
    }

    /**
     * Collects the blocks that count as this item's placed forms, without duplicates and with the
     * item's own block first. A same-namespace block that has an item is included only when that
     * item is this one. A block with no item is matched by description id, display name or
     * normalized path. Override pairs then add their block ids to the item they name.
     */
    private static List<ResourceLocation> blockFormIds(Item item, ResourceLocation itemId, String displayName) {
        LinkedHashSet<ResourceLocation> resolved = new LinkedHashSet<>();
        ResourceLocation directBlockId = blockId(item);
        if (directBlockId != null) {
            resolved.add(directBlockId);
        }

        String itemDescriptionId = item.getDescriptionId();
        String normalizedItemPath = normalizedBlockFormPath(itemId.getPath());
        BuiltInRegistries.BLOCK.forEach(block -> {
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
            if (blockId == null || resolved.contains(blockId)) {
                return;
            }

            if (!blockId.getNamespace().equals(itemId.getNamespace())) {
                return;
            }

            Item blockItem = block.asItem();
            if (blockItem != Items.AIR) {
                ResourceLocation blockItemId = BuiltInRegistries.ITEM.getKey(blockItem);
                if (blockItemId != null && blockItemId.equals(itemId)) {
                    resolved.add(blockId);
                }
                // A block that has its own item never reaches the name heuristics, even when that
                // item is a different one.
                return;
            }

            boolean descriptionMatch = block.getDescriptionId().equals(itemDescriptionId);
            boolean nameMatch = block.getName().getString().equals(displayName);
            boolean pathMatch = normalizedItemPath.equals(normalizedBlockFormPath(blockId.getPath()));
            if (descriptionMatch || nameMatch || pathMatch) {
                resolved.add(blockId);
            }
        });

        // For example, item "create:brass_funnel" gains the block form "create:brass_belt_funnel"
        // here.
        for (Map.Entry<String, String> override : SPECIAL_BLOCK_TO_ITEM_OVERRIDES.entrySet()) {
            if (!override.getValue().equals(itemId.toString())) {
                continue;
            }

            ResourceLocation overrideId = ResourceLocation.tryParse(override.getKey());
            if (overrideId != null) {
                resolved.add(overrideId);
            }
        }

        return List.copyOf(resolved);
    }

    /**
     * Only BlockItem instances have a direct block; other items return null and depend on the
     * registry scan in blockFormIds.
     */
    private static ResourceLocation blockId(Item item) {
        return item instanceof BlockItem blockItem ? BuiltInRegistries.BLOCK.getKey(blockItem.getBlock()) : null;
    }

    // Drops placement-variant tokens such as "wall" or "standing" so related block and item paths compare equal.
    private static String normalizedBlockFormPath(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }

        String[] segments = path.split("_");
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            if (isBlockFormVariationToken(segment)) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append('_');
            }
            builder.append(segment);
        }

        // For example, "oak_wall_sign" becomes "oak_sign" and "andesite_belt_funnel" becomes
        // "andesite_funnel". A path made only of tokens, such as "wall", is returned unchanged
        // rather than as an empty string.
        return builder.length() > 0 ? builder.toString() : path;
    }

    /**
     * Tokens are matched as whole underscore-separated segments, not substrings, so a segment like
     * "wallet" is kept.
     */
    private static boolean isBlockFormVariationToken(String token) {
        return switch (token) {
            case "belt", "standing", "wall", "attached", "ceiling", "floor", "hanging", "mounted" -> true;
            default -> false;
        };
    }

    /**
     * Candidates are tried in insertion order. First come the item's default item and block
     * texture paths and the textures named in its item model. Then, for each block form, come its
     * default paths, its item model and its block model. The first non-empty resource becomes a
     * base64 data URL, or a generated SVG placeholder is used; either result is cached per item
     * id.
     */
    private static String resolveInlineIconDataUrl(ResourceLocation itemId, String displayName, List<String> blockFormIds) {
        String cached = ITEM_ICON_CACHE.get(itemId);
        if (cached != null) {
            return cached;
        }

        LinkedHashSet<String> textureCandidates = new LinkedHashSet<>();
        addDefaultTextureCandidates(textureCandidates, itemId);
        addTextureCandidatesFromModel(textureCandidates, itemId.getNamespace(), assetPath(itemId.getNamespace(), "models/item/" + itemId.getPath() + ".json"));
        for (String blockFormId : blockFormIds) {
            ResourceLocation blockId = ResourceLocation.tryParse(blockFormId);
            if (blockId == null) {
                continue;
            }

            addDefaultTextureCandidates(textureCandidates, blockId);
            addTextureCandidatesFromModel(textureCandidates, blockId.getNamespace(), assetPath(blockId.getNamespace(), "models/item/" + blockId.getPath() + ".json"));
            addTextureCandidatesFromModel(textureCandidates, blockId.getNamespace(), assetPath(blockId.getNamespace(), "models/block/" + blockId.getPath() + ".json"));
        }

        for (String candidate : textureCandidates) {
            String resolved = readPngResourceAsDataUrl(candidate);
            if (resolved != null) {
                ITEM_ICON_CACHE.put(itemId, resolved);
                return resolved;
            }
        }

        String fallback = placeholderIconDataUrl(displayName, itemId.toString());
        ITEM_ICON_CACHE.put(itemId, fallback);
        return fallback;
    }

    private static void addDefaultTextureCandidates(Set<String> candidates, ResourceLocation resourceId) {
        candidates.add(assetPath(resourceId.getNamespace(), "textures/item/" + resourceId.getPath() + ".png"));
        candidates.add(assetPath(resourceId.getNamespace(), "textures/block/" + resourceId.getPath() + ".png"));
    }

    /**
     * Reads a model JSON from the class path and turns each texture reference into candidate PNG
     * paths. A model without a "textures" object adds nothing.
     */
    private static void addTextureCandidatesFromModel(Set<String> candidates, String defaultNamespace, String modelPath) {
        JsonObject model = readResourceJson(modelPath);
        if (model == null || !model.has("textures") || !model.get("textures").isJsonObject()) {
            return;
        }

        JsonObject textures = model.getAsJsonObject("textures");
        // Common texture keys are added first so they are tried early. The loop below adds every
        // remaining key, and the set ignores repeats.
        for (String key : new String[]{"layer0", "layer1", "all", "particle", "top", "bottom", "side", "front", "texture"}) {
            if (textures.has(key) && textures.get(key).isJsonPrimitive()) {
                addTextureReferenceCandidate(candidates, textures.get(key).getAsString(), defaultNamespace);
            }
        }

        for (Map.Entry<String, JsonElement> entry : textures.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                addTextureReferenceCandidate(candidates, entry.getValue().getAsString(), defaultNamespace);
            }
        }
    }

    private static void addTextureReferenceCandidate(Set<String> candidates, String textureReference, String defaultNamespace) {
        // A reference starting with "#" names another texture variable in the model, so it is
        // skipped rather than followed.
        if (textureReference == null || textureReference.isBlank() || textureReference.startsWith("#")) {
            return;
        }

        // For example, "block/stone" with default namespace "minecraft" becomes
        // "assets/minecraft/textures/block/stone.png". "foo" in namespace "x" adds both
        // "assets/x/textures/item/foo.png" and "assets/x/textures/block/foo.png". References like
        // ":foo" or "x:" fail the separator check below and are dropped.
        String normalized = textureReference.contains(":") ? textureReference : defaultNamespace + ":" + textureReference;
        int separator = normalized.indexOf(':');
        if (separator <= 0 || separator >= normalized.length() - 1) {
            return;
        }

        String namespace = normalized.substring(0, separator);
        String path = normalized.substring(separator + 1);
        if (path.startsWith("item/") || path.startsWith("block/")) {
            candidates.add(assetPath(namespace, "textures/" + path + ".png"));
            return;
        }

        candidates.add(assetPath(namespace, "textures/item/" + path + ".png"));
        candidates.add(assetPath(namespace, "textures/block/" + path + ".png"));
    }

    /**
     * Any failure, including malformed JSON, returns null, so a bad model only removes its own
     * candidates.
     */
    private static JsonObject readResourceJson(String resourcePath) {
        try (InputStream stream = openResource(resourcePath)) {
            if (stream == null) {
                return null;
            }

            JsonElement element = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing or empty resource returns null, so the caller moves on to the next candidate. The
     * bytes are encoded as read, and the PNG media type comes from the .png candidate paths.
     */
    private static String readPngResourceAsDataUrl(String resourcePath) {
        try (InputStream stream = openResource(resourcePath)) {
            if (stream == null) {
                return null;
            }

            byte[] bytes = stream.readAllBytes();
            if (bytes.length == 0) {
                return null;
            }

            return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Tries the thread context class loader first, then this class's loader, and returns null when
     * neither finds the path.
     */
    private static InputStream openResource(String resourcePath) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        InputStream stream = contextLoader != null ? contextLoader.getResourceAsStream(resourcePath) : null;
        if (stream != null) {
            return stream;
        }

        return ConfigDebugService.class.getClassLoader().getResourceAsStream(resourcePath);
    }

    /**
     * Builds a 32 by 32 SVG square tinted by a hue taken from the item id. It is labeled with the
     * first character of the display name, or "?" when the name is blank.
     */
    private static String placeholderIconDataUrl(String displayName, String itemId) {
        String initial = displayName == null || displayName.isBlank() ? "?" : displayName.substring(0, 1);
        // floorMod keeps the hue in 0 to 359 even for negative hashes: a hash of -7 gives 353,
        // where the % operator would give -7.
        int hue = Math.floorMod(itemId.hashCode(), 360);
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='32' height='32' viewBox='0 0 32 32'>"
            + "<rect width='32' height='32' fill='hsl(" + hue + " 28% 26%)'/>"
            + "<rect x='2' y='2' width='28' height='28' fill='hsl(" + hue + " 34% 38%)' opacity='0.85'/>"
            + "<text x='16' y='21' text-anchor='middle' font-size='14' font-family='Microsoft YaHei,Segoe UI,sans-serif' fill='#f4f6f8'>"
            + escapeXml(initial)
            + "</text>"
            + "</svg>";
        return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * "&" is replaced first, so the entities added by the later replacements are not escaped a
     * second time.
     */
    private static String escapeXml(String text) {
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;");
    }

    /**
     * Order matters. StandingAndWallBlockItem extends BlockItem in the game code, so it is checked
     * first. A bucket item holding something other than water, lava or powder snow falls through
     * the remaining checks.
     */
    private static String worldFormType(net.minecraft.world.item.ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof StandingAndWallBlockItem) {
            return "standing_and_wall_block";
        }
        if (item instanceof BlockItem) {
            return "block";
        }
        if (item instanceof HangingEntityItem) {
            return "hanging_entity";
        }
        if (item instanceof MinecartItem) {
            return "minecart";
        }
        if (item instanceof BoatItem) {
            return "boat";
        }
        if (item instanceof EndCrystalItem) {
            return "end_crystal";
        }
        if (item instanceof SpawnEggItem) {
            return "spawn_egg";
        }
        if (item instanceof BucketItem) {
            if (stack.is(Items.WATER_BUCKET)) {
                return "water_bucket";
            }
            if (stack.is(Items.LAVA_BUCKET)) {
                return "lava_bucket";
            }
            if (stack.is(Items.POWDER_SNOW_BUCKET)) {
                return "powder_snow_bucket";
            }
        }
        if (stack.is(Items.REDSTONE)) {
            return "redstone_wire";
        }
        if (stack.is(Items.STRING)) {
            return "tripwire";
        }
        if (stack.is(Items.ARMOR_STAND)) {
            return "armor_stand";
        }
        if (stack.is(Items.ITEM_FRAME)) {
            return "item_frame";
        }
        if (stack.is(Items.GLOW_ITEM_FRAME)) {
            return "glow_item_frame";
        }
        if (stack.is(Items.PAINTING)) {
            return "painting";
        }
        return "none";
    }

    /**
     * Any type other than "none" counts as a world form, which the default space rule then allows.
     */
    private static boolean hasWorldForm(net.minecraft.world.item.ItemStack stack) {
        return !"none".equals(worldFormType(stack));
    }

    private static JsonArray stringArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static String assetPath(String namespace, String path) {
        return "assets/" + namespace + "/" + path;
    }

    /**
     * Null or blank means every namespace. Other values are trimmed and lowercased, so " Create "
     * filters on "create".
     */
    private static String normalizeNamespaceFilter(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return "*";
        }

        return namespace.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A null object, a missing key or a non-primitive value all give "", which callers treat as
     * absent by checking isBlank.
     */
    private static String readString(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /**
     * A null object, a missing key or a non-primitive value all give false, so absent flags read
     * as off.
     */
    private static boolean readBoolean(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }

    /**
     * Keeps only primitive elements that are non-empty after trimming, and returns an unmodifiable
     * list. A missing or non-array value gives an empty list.
     */
    private static List<String> readStringList(JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonArray()) {
            return List.of();
        }

        ArrayList<String> values = new ArrayList<>();
        for (JsonElement element : object.getAsJsonArray(key)) {
            if (element.isJsonPrimitive()) {
                String value = element.getAsString().trim();
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return List.copyOf(values);
    }

    /**
     * One browsing row: registry metadata plus the six flags from the compiled config, with
     * unconfigured true when none of them is set. The in-prefixed booleans hold canUseInSpace,
     * canSimulate, slowTick, materialBlacklist and the two cleanup flags, in that order.
     */
    public record Entry(
        net.minecraft.resources.ResourceLocation itemId,
        String displayName,
        String namespace,
        String translationKey,
        boolean hasWorldForm,
        String worldFormType,
        List<String> blockFormIds,
        String iconDataUrl,
        boolean unconfigured,
        boolean inSpaceOnly,
        boolean inSimulationOnly,
        boolean inSlowTick,
        boolean inMaterialBlacklist,
        boolean inWarmupCleanupWhitelist,
        boolean inStrongCleanupWhitelist
    ) {
        /**
         * Derived from the block form list rather than stored, so it always agrees with
         * blockFormIds.
         */
        public boolean hasBlockForm() {
            return !blockFormIds.isEmpty();
        }
    }

    /**
     * One page of browsing results. totalEntries counts every filtered entry, not just this page,
     * and page is the index actually used after clamping.
     */
    public record Snapshot(
        List<String> namespaces,
        List<Entry> entries,
        int totalEntries,
        int page,
        int pageCount,
        boolean unconfiguredOnly,
        String namespaceFilter
    ) {
    }

    /**
     * namespaceCount excludes the "*" filter entry.
     */
    public record ExportResult(boolean success, Path path, int itemCount, int namespaceCount, String message) {
    }

    /**
     * message is "ok", a short reason code, or an exception message that may be null.
     */
    public record ImportResult(boolean success, Path path, String message) {
    }

    /**
     * Each constant selects the flag that toggle flips.
     */
    public enum Column {
        SPACE_ONLY,
        SIMULATION_ONLY,
        SLOW_TICK,
        MATERIAL_BLACKLIST,
        WARMUP_CLEANUP_WHITELIST,
        STRONG_CLEANUP_WHITELIST
    }

    /**
     * A private edit buffer: the session owns its copy of the flag map but shares the registry
     * cache with the runtime data it came from. Its index is recompiled on every change, so reads
     * through the session match its edits. dirty tells saveSession whether there is anything to
     * write.
     */
    public static final class Session {
        private final LinkedHashMap<String, ItemConfig> itemConfigs;
        private final RegistryCache registryCache;
        private CompiledIndex index;
        private boolean dirty;

        private Session(LinkedHashMap<String, ItemConfig> itemConfigs, RegistryCache registryCache) {
            this.itemConfigs = itemConfigs;
            this.registryCache = registryCache;
            this.index = ConfigDebugService.compileIndex(itemConfigs, registryCache);
        }

        private LinkedHashMap<String, ItemConfig> itemConfigs() {
            return itemConfigs;
        }

        private RegistryCache registryCache() {
            return registryCache;
        }

        private CompiledIndex index() {
            return index;
        }

        private Entry entryForItem(ResourceLocation itemId) {
            return itemId == null ? null : index.entry(itemId);
        }

        public boolean dirty() {
            return dirty;
        }

        private void markDirty() {
            dirty = true;
            index = ConfigDebugService.compileIndex(itemConfigs, registryCache);
        }

        private void markClean() {
            dirty = false;
        }
    }

    /**
     * Holds the flags, the cache and the index compiled from them together, so all three are
     * always replaced at once.
     */
    private record RuntimeData(LinkedHashMap<String, ItemConfig> itemConfigs, RegistryCache registryCache, CompiledIndex index) {
    }

    /**
     * entries is the sorted list used for paging, byItemId maps each item id to the same entry
     * objects, and namespaces lists the filter choices with "*" first.
     */
    private record CompiledIndex(List<Entry> entries, Map<ResourceLocation, Entry> byItemId, List<String> namespaces) {
        private Entry entry(ResourceLocation itemId) {
            return byItemId.get(itemId);
        }
    }

    /**
     * An immutable flag set. Each with-method returns a copy, so a map must store the returned
     * value to keep the change.
     */
    private record ItemConfig(boolean canUseInSpace, boolean canSimulate, boolean slowTick, boolean materialBlacklist, boolean warmupCleanupWhitelist, boolean strongCleanupWhitelist) {
        /**
         * Used for ids with no entry, so a missing entry and an all-false entry behave the same in
         * every lookup.
         */
        private static final ItemConfig DEFAULT = new ItemConfig(false, false, false, false, false, false);

        private boolean any() {
            return canUseInSpace || canSimulate || slowTick || materialBlacklist || warmupCleanupWhitelist || strongCleanupWhitelist;
        }

        private ItemConfig withCanUseInSpace(boolean canUseInSpace) {
            return new ItemConfig(canUseInSpace, canSimulate, slowTick, materialBlacklist, warmupCleanupWhitelist, strongCleanupWhitelist);
        }

        private ItemConfig withCanSimulate(boolean canSimulate) {
            return new ItemConfig(canUseInSpace, canSimulate, slowTick, materialBlacklist, warmupCleanupWhitelist, strongCleanupWhitelist);
        }

        private ItemConfig withSlowTick(boolean slowTick) {
            return new ItemConfig(canUseInSpace, canSimulate, slowTick, materialBlacklist, warmupCleanupWhitelist, strongCleanupWhitelist);
        }

        private ItemConfig withMaterialBlacklist(boolean materialBlacklist) {
            return new ItemConfig(canUseInSpace, canSimulate, slowTick, materialBlacklist, warmupCleanupWhitelist, strongCleanupWhitelist);
        }

        private ItemConfig withWarmupCleanupWhitelist(boolean warmupCleanupWhitelist) {
            return new ItemConfig(canUseInSpace, canSimulate, slowTick, materialBlacklist, warmupCleanupWhitelist, strongCleanupWhitelist);
        }

        private ItemConfig withStrongCleanupWhitelist(boolean strongCleanupWhitelist) {
            return new ItemConfig(canUseInSpace, canSimulate, slowTick, materialBlacklist, warmupCleanupWhitelist, strongCleanupWhitelist);
        }
    }

    /**
     * hasBlockForm is stored alongside blockFormIds and, for a freshly built cache, is set from
     * whether that list was non-empty.
     */
    private record ItemMetadata(
        String itemId,
        String displayName,
        String namespace,
        String translationKey,
        boolean hasWorldForm,
        String worldFormType,
        boolean hasBlockForm,
        List<String> blockFormIds,
        String iconDataUrl
    ) {
    }

    /**
     * motherItemId names the item whose flags decide every block query for this block.
     */
    private record BlockRegistryEntry(String blockId, String motherItemId, String displayName, String translationKey) {
    }

    /**
     * itemsById keeps cache order, and blocksById holds only blocks that resolved to a mother
     * item.
     */
    private record RegistryCache(
        EnvironmentFingerprint environmentFingerprint,
        LinkedHashMap<String, ItemMetadata> itemsById,
        LinkedHashMap<String, BlockRegistryEntry> blocksById
    ) {
    }

    /**
     * Equality is exact: the same version string and the same mod entries in the same order.
     */
    private record EnvironmentFingerprint(String minecraftVersion, List<String> mods) {
        private boolean sameEnvironment(EnvironmentFingerprint other) {
            return other != null && minecraftVersion.equals(other.minecraftVersion) && mods.equals(other.mods);
        }
    }
}
