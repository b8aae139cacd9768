package com.cyvitra.compactmachines.config;

import com.cyvitra.compactmachines.GggCompactMachines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Every file of the mod lives under the host's config folder, in ggg_moduleworks/.
 */
public final class ModConfigPaths {
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private static final String DEFAULT_IMPORT_FILE = "import_bundle.json";

    private ModConfigPaths() {
    }

    private static Path configDirectory() {
        return FMLPaths.CONFIGDIR.get().resolve("ggg_moduleworks");
    }

    public static Path settingsFile() {
        return configDirectory().resolve("settings.json");
    }

    public static Path itemConfigFile() {
        return configDirectory().resolve("item_config.json");
    }

    public static Path registryCacheFile() {
        return configDirectory().resolve("registry_cache.json");
    }

    private static Path exportDirectory() {
        return configDirectory().resolve("exports");
    }

    public static Path logDirectory() {
        return configDirectory().resolve("logs");
    }

    /**
     * A failure is only logged: the callers go on and report their own write errors.
     */
    public static void ensureDirectories() {
        try {
            Files.createDirectories(exportDirectory());
            Files.createDirectories(logDirectory());
        } catch (IOException exception) {
            GggCompactMachines.LOGGER.warn("Failed to create config directories under {}", configDirectory(), exception);
        }
    }

    /**
     * Named after the current time to the millisecond; a name already taken gets a counter, so
     * two exports never share a file.
     */
    public static Path timestampedSnapshotFile() {
        String stem = "snapshot-" + LocalDateTime.now().format(FILE_TIME);
        Path target = exportDirectory().resolve(stem + ".json");
        for (int index = 1; Files.exists(target); index++) {
            target = exportDirectory().resolve(stem + "-" + index + ".json");
        }
        return target;
    }

    /**
     * A null or blank name gives the default bundle; any other name is resolved in the config
     * folder, so an exported snapshot is imported by its path below exports/.
     */
    public static Path resolveSnapshotImportPath(String legacyFileName) {
        if (legacyFileName == null || legacyFileName.isBlank()) {
            return configDirectory().resolve(DEFAULT_IMPORT_FILE);
        }
        return configDirectory().resolve(legacyFileName.trim());
    }
}
