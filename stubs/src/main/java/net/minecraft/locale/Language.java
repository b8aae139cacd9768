// Stand-in for Minecraft's Language (host not served): en_us.json of every loaded mod, %s and %n$s arguments.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * Reads each loaded mod's en_us.json from the classpath once, at the first getInstance, into one
 * map; format uses a missing key as its own pattern and fills in arguments as strings.
 */
public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    private Language() {
        for (String modId : ModList.get().getModIds()) {
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
                if (in != null) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                        entries.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (java.io.IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String format(String key, Object[] args) {
        String pattern = entries.getOrDefault(key, key);
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(pattern.replace("%d", "%s"), texts);
        } catch (java.util.IllegalFormatException exception) {
            return pattern;
        }
    }
}
