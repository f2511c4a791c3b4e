// Stand-in for Forge's biome modifiers (net.minecraftforge.common.world): only forge:add_features of one feature to the overworld.
package net.minecraftforge.common.world;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;

/** Reads {@code data/<namespace>/forge/biome_modifier/*.json} from the classpath folders and adds their features. */
public final class ForgeBiomeModifiers {
    private ForgeBiomeModifiers() {}

    /** Adds each modifier's features at its step to the overworld biomes of accesses loaded afterwards; returns "step feature" lines. */
    public static List<String> apply() throws IOException, URISyntaxException {
        List<String> added = new ArrayList<>();
        // Only file-protocol classpath folders are scanned here, so modifiers inside jars are
        // skipped.
        for (URL url : Collections.list(ForgeBiomeModifiers.class.getClassLoader().getResources("data"))) {
            if (!"file".equals(url.getProtocol()))
                continue;
            try (Stream<Path> files = Files.walk(Path.of(url.toURI()), 4)) {
                for (Path file : files.filter(f -> f.getParent().endsWith("forge/biome_modifier") && f.toString().endsWith(".json")).sorted().toList()) {
                    JsonObject o;
                    try (Reader r = Files.newBufferedReader(file)) {
                        o = JsonParser.parseReader(r).getAsJsonObject();
                    }
                    // Unlike Forge, which accepts any registered modifier type and any biome set,
                    // this stub rejects everything except overworld add_features.
                    if (!"forge:add_features".equals(o.get("type").getAsString()) || !"#minecraft:is_overworld".equals(o.get("biomes").getAsString()))
                        throw new IllegalStateException(file + ": only forge:add_features to #minecraft:is_overworld is supported");
                    GenerationStep.Decoration step = GenerationStep.Decoration.valueOf(o.get("step").getAsString().toUpperCase(Locale.ROOT));
                    // The feature is read as a single string.
                    String feature = o.get("features").getAsString();
                    RegistryAccess.addFeature(step, ResourceKey.create(Registries.PLACED_FEATURE, Identifier.parse(feature)));
                    added.add(step + " " + feature);
                }
            }
        }
        return added;
    }
}
