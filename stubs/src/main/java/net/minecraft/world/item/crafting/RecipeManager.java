// Stand-in for Minecraft's RecipeManager (host not served): reads data/<mod>/recipe/*.json of every loaded mod
// and makes each through the serializer its "type" names.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    public RecipeManager() {
        // Recipes come from each mod's class path once, at construction, where Minecraft loads
        // them from data packs on every reload.
        ClassLoader loader = RecipeManager.class.getClassLoader();
        for (String modId : ModList.get().getModIds()) {
            try {
                Enumeration<URL> folders = loader.getResources("data/" + modId + "/recipe");
                while (folders.hasMoreElements()) {
                    for (String file : list(folders.nextElement())) {
                        try (InputStream in = loader.getResourceAsStream("data/" + modId + "/recipe/" + file)) {
                            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
                            if (serializer != null) {
                                recipes.put(ResourceLocation.fromNamespaceAndPath(modId, file.substring(0, file.length() - 5)), serializer.fromJson(json));
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException exception) {
                throw new IllegalStateException("Cannot read recipes of " + modId, exception);
            }
        }
    }

    private static List<String> list(URL folder) throws IOException, URISyntaxException {
        List<String> files = new ArrayList<>();
        if ("jar".equals(folder.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) folder.openConnection();
            String prefix = connection.getEntryName() + "/";
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                    if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".json")) {
                        files.add(entry.getName().substring(prefix.length()));
                    }
                }
            }
        } else {
            // Only files directly in the folder are read here, while Minecraft also takes recipes
            // in subfolders.
            try (var stream = Files.list(Path.of(folder.toURI()))) {
                stream.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(".json")).forEach(files::add);
            }
        }
        return files;
    }

    /** The first crafting recipe that fits the grid and matches it. */
    public Optional<CraftingRecipe> getRecipeFor(CraftingInput input, Level level) {
        // Takes no recipe type and gives the recipe itself, where Minecraft's getRecipeFor is
        // given a RecipeType and gives a RecipeHolder.
        for (Recipe<?> recipe : recipes.values()) {
            if (recipe instanceof CraftingRecipe crafting && crafting.canCraftInDimensions(input.width(), input.height()) && crafting.matches(input, level)) {
                return Optional.of(crafting);
            }
        }
        return Optional.empty();
    }
}
