package example;

import com.cyvitra.compactmachines.GggCompactMachines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The start: does the host's part on the stand-in host. It loads the mod, starts the server with
 * the overworld and the compact world, ticks it for a second, stops it, and prints what the mod
 * registered and the files it wrote. Create is loaded unless -Dcreate=false is given.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Create loaded: " + ModList.get().isLoaded("create") + ", game folder: " + FMLPaths.GAMEDIR.get());
        ModLoader.load(GggCompactMachines.class);

        MinecraftServer server = new MinecraftServer();
        server.start();
        server.tickServer(20);
        server.stopServer();

        for (Registry<?> registry : BuiltInRegistries.IN_ORDER) {
            System.out.println(registry.key().location() + ":");
            registry.keySet().stream()
                .filter(id -> id.getNamespace().equals(GggCompactMachines.MOD_ID))
                .forEach(id -> System.out.println("  " + id));
        }
        System.out.println("Files written:");
        try (Stream<Path> files = Files.walk(FMLPaths.GAMEDIR.get())) {
            files.filter(Files::isRegularFile).sorted().forEach(path -> System.out.println("  " + path));
        }
    }
}
