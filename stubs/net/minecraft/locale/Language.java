// Stand-in for Minecraft's net.minecraft.locale.Language: only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The English translations, read from the mod's language file on the classpath. */
public final class Language {
    private static final String FILE = "/assets/terrainforged/lang/en_us.json";
    private static Language instance;

    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            try (InputStream in = Language.class.getResourceAsStream(FILE)) {
                if (in != null) {
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(e -> instance.entries.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return instance;
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }
}
