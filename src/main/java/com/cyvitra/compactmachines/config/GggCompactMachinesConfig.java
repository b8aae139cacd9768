/*
 * Holds the four numeric trial settings as static values that keep their defaults until load runs.
 * Each load reads settings.json and sets all four again, with a separate fallback for each key. If
 * the file is absent, load creates it from the defaults. The getters return whatever the last load
 * set. The whitelist and blacklist checks are passed straight to ConfigDebugService.
 */
package com.cyvitra.compactmachines.config;

import com.cyvitra.compactmachines.GggCompactMachines;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The mod's few numeric settings, kept in settings.json. The per-item lists live in
 * ConfigDebugService, and the list checks here only hand on to it.
 */
public final class GggCompactMachinesConfig {
    /**
     * Pretty printing keeps the written file readable for editing by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int DEFAULT_TRIAL_WARMUP_TICKS = 200;
    private static final int DEFAULT_TRIAL_COUNTING_TICKS = 1200;
    private static final int DEFAULT_SLOW_TICK_FACTOR = 4;
    private static final int DEFAULT_OUTPUT_ROUNDING_TOLERANCE_PERCENT = 5;

    /**
     * These stay at their defaults until load runs, and every later load overwrites all four.
     */
    private static int trialWarmupTicks = DEFAULT_TRIAL_WARMUP_TICKS;
    private static int trialCountingTicks = DEFAULT_TRIAL_COUNTING_TICKS;
    private static int slowTickFactor = DEFAULT_SLOW_TICK_FACTOR;
    private static int outputRoundingTolerancePercent = DEFAULT_OUTPUT_ROUNDING_TOLERANCE_PERCENT;

    private GggCompactMachinesConfig() {
    }

    /**
     * Reads settings.json, writing it with the defaults when it is absent. Missing or unreadable
     * keys keep their defaults. This must not reload ConfigDebugService, which calls it from its
     * own reload.
     */
    public static void load() {
        ModConfigPaths.ensureDirectories();
        Path target = ModConfigPaths.settingsFile();
        // A null root makes every readInt return its default.
        JsonObject root = null;
        if (Files.exists(target)) {
            try (Reader reader = Files.newBufferedReader(target)) {
                JsonElement rootElement = JsonParser.parseReader(reader);
                // A file that parses to something other than an object, such as an array or a bare
                // number, also leaves root null.
                if (rootElement != null && rootElement.isJsonObject()) {
                    root = rootElement.getAsJsonObject();
                }
            } catch (RuntimeException | IOException exception) {
                // JSON syntax errors are runtime exceptions, so a malformed file lands here and
                // falls back to the defaults instead of failing the load.
                GggCompactMachines.LOGGER.warn("Failed to read settings {}, using defaults", target, exception);
            }
        }

        trialWarmupTicks = readInt(root, "trial_warmup_ticks", DEFAULT_TRIAL_WARMUP_TICKS);
        trialCountingTicks = readInt(root, "trial_counting_ticks", DEFAULT_TRIAL_COUNTING_TICKS);
        slowTickFactor = readInt(root, "slow_tick_factor", DEFAULT_SLOW_TICK_FACTOR);
        outputRoundingTolerancePercent = readInt(root, "output_rounding_tolerance_percent", DEFAULT_OUTPUT_ROUNDING_TOLERANCE_PERCENT);
        // The file is written only when absent. An existing file with missing keys is not
        // rewritten, so those keys stay missing from it.
        if (!Files.exists(target)) {
            writeSettings(target);
        }
        RuntimeExportLogger.log("CONFIG", "settings_loaded warmup_ticks=" + trialWarmupTicks
                + " counting_ticks=" + trialCountingTicks
                + " slow_tick_factor=" + slowTickFactor
                + " output_rounding_tolerance_percent=" + outputRoundingTolerancePercent);
    }

    public static int trialWarmupTicks() {
        return trialWarmupTicks;
    }

    public static int trialCountingTicks() {
        return trialCountingTicks;
    }

    /**
     * Warmup plus counting, in whole seconds: 200 and 1200 ticks give 70.
     */
    public static int trialSeconds() {
        // Integer division drops any partial second left over from the tick total.
        return (trialWarmupTicks + trialCountingTicks) / TrialTemplateData.TICKS_PER_SECOND;
    }

    public static int slowTickFactor() {
        return slowTickFactor;
    }

    public static int outputRoundingTolerancePercent() {
        return outputRoundingTolerancePercent;
    }

    public static boolean isWarmupCleanupWhitelisted(String blockId) {
        return ConfigDebugService.isWarmupCleanupWhitelisted(blockId);
    }

    public static boolean isStrongCleanupWhitelisted(String blockId) {
        return ConfigDebugService.isStrongCleanupWhitelisted(blockId);
    }

    public static boolean isMaterialBlacklisted(String itemId) {
        return ConfigDebugService.isMaterialBlacklisted(itemId);
    }

    private static int readInt(JsonObject object, String key, int fallback) {
        // Values that are objects, arrays or JSON null fall back here.
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            // The value is taken as written, with no range check. A string such as "abc" or a
            // boolean makes getAsInt throw NumberFormatException, which falls back.
            return object.get(key).getAsInt();
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * This runs only when the file was absent, so the values written are the defaults that load
     * just kept.
     */
    private static void writeSettings(Path target) {
        JsonObject root = new JsonObject();
        root.addProperty("trial_warmup_ticks", trialWarmupTicks);
        root.addProperty("trial_counting_ticks", trialCountingTicks);
        root.addProperty("slow_tick_factor", slowTickFactor);
        root.addProperty("output_rounding_tolerance_percent", outputRoundingTolerancePercent);
        try {
            // The parent directory is created again here because ensureDirectories only logs its
            // failures.
            Files.createDirectories(target.getParent());
            try (Writer writer = Files.newBufferedWriter(target)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            // A failed write is only logged. The file stays absent, so the next load tries to
            // write it again.
            GggCompactMachines.LOGGER.warn("Failed to write settings {}", target, exception);
        }
    }
}
