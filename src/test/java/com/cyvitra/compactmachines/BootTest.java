/*
 * Boots the test host, runs a server through start, ticks and stop, then checks the mod's registry
 * entries by count and name, and that the config files and a session log exist on disk.
 */
package com.cyvitra.compactmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.cyvitra.compactmachines.config.ModConfigPaths;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class BootTest {
    /**
     * Keeps only ids in the mod's namespace and returns their paths, so vanilla entries never
     * count toward the sizes below.
     */
    private static List<String> ids(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(GggCompactMachines.MOD_ID)).map(ResourceLocation::getPath).toList();
    }

    @Test
    void bootsWithCreateRegistersEverythingAndWritesConfigAndLog() throws Exception {
        TestHost.boot();
        MinecraftServer server = new MinecraftServer();
        server.start();
        server.tickServer(20);
        // The server is stopped before any check, so the checks run on what the boot and the
        // server left behind.
        server.stopServer();

        assertEquals(10, ids(BuiltInRegistries.BLOCK).size());
        // Every block path must also be an item path, so each block has an item of the same name.
        assertTrue(ids(BuiltInRegistries.ITEM).containsAll(ids(BuiltInRegistries.BLOCK)));
        assertTrue(ids(BuiltInRegistries.ITEM).containsAll(List.of("factory_master_template", "factory_deployable_template", "certified_item_template", "config_debugger")));
        // Fourteen items: the ten block items plus the four named above.
        assertEquals(14, ids(BuiltInRegistries.ITEM).size());
        assertEquals(10, ids(BuiltInRegistries.BLOCK_ENTITY_TYPE).size());
        assertEquals(10, ids(BuiltInRegistries.MENU).size());
        assertEquals(List.of("factory_template_to_item_template"), ids(BuiltInRegistries.RECIPE_SERIALIZER));
        assertEquals(List.of("main"), ids(BuiltInRegistries.CREATIVE_MODE_TAB));
        // The main tab must list fourteen entries, as many as the mod has items.
        assertEquals(14, BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("ggg_moduleworks", "main")).getDisplayItems().size());

        assertTrue(Files.isRegularFile(ModConfigPaths.itemConfigFile()));
        assertTrue(Files.isRegularFile(ModConfigPaths.registryCacheFile()));
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("ggg_moduleworks");
        assertTrue(Files.isRegularFile(configDir.resolve("settings.json")));
        try (var logs = Files.walk(configDir)) {
            // Any file under the config folder, at any depth, whose name starts with session- and
            // whose text contains server_started satisfies the check.
            assertTrue(logs.anyMatch(path -> path.getFileName().toString().startsWith("session-")
                && readQuietly(path).contains("server_started")));
        }
    }

    private static String readQuietly(Path path) {
        try {
            return Files.readString(path);
        } catch (java.io.IOException exception) {
            // An unreadable file counts as empty, so it simply fails the match instead of ending
            // the walk with an exception.
            return "";
        }
    }
}
