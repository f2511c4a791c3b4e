// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the worldgen registries, read from the data packs on the classpath.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The worldgen registries: the game's own overworld biomes and snow feature, and the {@code data/<namespace>/worldgen/...}
 * files of every data pack on the classpath (noise, noise settings, configured and placed features without placement
 * modifiers, world presets with a noise overworld). Density function and feature types are looked up by their
 * {@code type} in {@link BuiltInRegistries}, so {@link #load} comes after the mods have registered theirs.
 */
public final class RegistryAccess {
    /** Placed features added to the overworld biomes, by step, as biome modifications do. */
    private static final Map<GenerationStep.Decoration, Set<ResourceKey<PlacedFeature>>> ADDED = new EnumMap<>(GenerationStep.Decoration.class);

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    private RegistryAccess() {}

    /** Adds a placed feature at {@code step} to the overworld biomes of every access loaded after this call. */
    public static synchronized void addFeature(GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {
        ADDED.computeIfAbsent(step, s -> new LinkedHashSet<>()).add(feature);
    }

    public static synchronized RegistryAccess load() {
        RegistryAccess a = new RegistryAccess();
        // The game's own entries first: the overworld biomes and its snow.
        List<Biome> biomes = BiomeSource.bootstrap(a.registry(Registries.BIOME));
        Identifier freeze = Identifier.withDefaultNamespace("freeze_top_layer");
        Registry<ConfiguredFeature<?, ?>> configured = a.registry(Registries.CONFIGURED_FEATURE);
        Registry.register(configured, freeze, BuiltInRegistries.FEATURE.getValue(freeze).configure(new JsonObject()).getOrThrow());
        Registry<PlacedFeature> placed = a.registry(Registries.PLACED_FEATURE);
        Registry.register(placed, freeze, new PlacedFeature(configured.getOrThrow(ResourceKey.create(Registries.CONFIGURED_FEATURE, freeze))));
        List<Path> roots = dataRoots();
        a.read(roots, Registries.NOISE, json -> NormalNoise.NoiseParameters.DIRECT_CODEC.parse(json).getOrThrow());
        a.read(roots, Registries.NOISE_SETTINGS, RegistryAccess::noiseSettings);
        a.read(roots, Registries.CONFIGURED_FEATURE, RegistryAccess::configuredFeature);
        a.read(roots, Registries.PLACED_FEATURE, json -> {
            JsonObject o = json.getAsJsonObject();
            // The game applies a placed feature's placement modifiers to decide where and how
            // often it runs; here a non-empty list is rejected and each placed feature wraps only
            // its configured feature.
            if (o.has("placement") && !o.getAsJsonArray("placement").isEmpty())
                throw new IllegalStateException("placement modifiers are not supported: a placed feature runs once per chunk");
            return new PlacedFeature(configured.getOrThrow(ResourceKey.create(Registries.CONFIGURED_FEATURE, id(o, "feature"))));
        });
        // The game's snow comes first in the top layer step, before the features that mods add there.
        for (Biome biome : biomes) {
            biome.features(GenerationStep.Decoration.TOP_LAYER_MODIFICATION).add(placed.getOrThrow(ResourceKey.create(Registries.PLACED_FEATURE, freeze)));
            ADDED.forEach((step, keys) -> keys.forEach(k -> biome.features(step).add(placed.getOrThrow(k))));
        }
        a.read(roots, Registries.WORLD_PRESET, json -> {
            // Only the minecraft:overworld dimension of a preset is read and its other dimensions
            // are ignored, while the game loads every dimension the preset lists.
            JsonObject gen = req(req(req(json.getAsJsonObject(), "dimensions").getAsJsonObject(), "minecraft:overworld").getAsJsonObject(), "generator").getAsJsonObject();
            if (!id(gen, "type").equals(Identifier.withDefaultNamespace("noise")))
                throw new IllegalStateException("only a noise overworld generator is supported");
            // The preset's biome_source entry is not read, so the generator always gets this
            // stub's fixed biome table, while the game builds the biome source the preset names.
            return new WorldPreset(new NoiseBasedChunkGenerator(new BiomeSource(a.registry(Registries.BIOME)),
                    a.registry(Registries.NOISE_SETTINGS).getOrThrow(ResourceKey.create(Registries.NOISE_SETTINGS, id(gen, "settings")))));
        });
        return a;
    }

    @SuppressWarnings("unchecked")
    public <T> HolderGetter<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry " + key.identifier());
        return (HolderGetter<T>) registry;
    }

    @SuppressWarnings("unchecked")
    private <T> Registry<T> registry(ResourceKey<Registry<T>> key) {
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry<>(key));
    }

    /** The {@code data} folders on the classpath, in folders or jars. */
    private static List<Path> dataRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(RegistryAccess.class.getClassLoader().getResources("data"))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened by an earlier load
                    }
                }
                roots.add(Path.of(uri));
            }
        } catch (IOException | java.net.URISyntaxException ex) {
            throw new IllegalStateException("Cannot list the data packs", ex);
        }
        return roots;
    }

    /** Registers every {@code <root>/<namespace>/<registry path>/**.json}, decoded, under {@code namespace:relative path}. */
    private <T> void read(List<Path> roots, ResourceKey<Registry<T>> key, Function<JsonElement, T> decode) {
        Registry<T> registry = registry(key);
        for (Path root : roots) {
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(key.identifier().getPath());
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                            String path = dir.relativize(file).toString().replace('\\', '/');
                            Identifier id = Identifier.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                    path.substring(0, path.length() - 5));
                            try (Reader reader = Files.newBufferedReader(file)) {
                                Registry.register(registry, id, decode.apply(JsonParser.parseReader(reader)));
                            } catch (RuntimeException ex) {
                                throw new IllegalStateException("Cannot load " + key.identifier().getPath() + " " + id + ": " + ex.getMessage(), ex);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    private static NoiseGeneratorSettings noiseSettings(JsonElement json) {
        JsonObject o = json.getAsJsonObject(), noise = req(o, "noise").getAsJsonObject(), r = req(o, "noise_router").getAsJsonObject();
        // Only eight router entries are read; the game's router also carries barrier, fluid level,
        // lava and ore vein functions, which are ignored here.
        NoiseRouter router = new NoiseRouter(function(r, "temperature"), function(r, "vegetation"), function(r, "continents"),
                function(r, "erosion"), function(r, "depth"), function(r, "ridges"), function(r, "preliminary_surface_level"),
                function(r, "final_density"));
        // surface_rule and spawn_target are kept as raw JSON instead of being decoded as the game
        // does.
        return new NoiseGeneratorSettings(new NoiseSettings(req(noise, "min_y").getAsInt(), req(noise, "height").getAsInt()),
                blockState(o, "default_block"), blockState(o, "default_fluid"), router, req(o, "surface_rule"), req(o, "spawn_target"),
                req(o, "sea_level").getAsInt(), req(o, "disable_mob_generation").getAsBoolean(), req(o, "aquifers_enabled").getAsBoolean(),
                req(o, "ore_veins_enabled").getAsBoolean(), req(o, "legacy_random_source").getAsBoolean());
    }

    /** A number is a constant; an object is decoded by the codec its {@code type} names. */
    private static DensityFunction function(JsonObject router, String name) {
        JsonElement e = req(router, name);
        // Any JSON primitive is read as a number here, so a string, which the game takes as the id
        // of a registered density function, cannot be read.
        if (e.isJsonPrimitive()) return DensityFunctions.constant(e.getAsDouble());
        MapCodec<? extends DensityFunction> codec = BuiltInRegistries.DENSITY_FUNCTION_TYPE.getValue(id(e.getAsJsonObject(), "type"));
        if (codec == null) throw new IllegalStateException(name + ": unknown density function type " + e.getAsJsonObject().get("type"));
        return codec.decode(e.getAsJsonObject()).getOrThrow();
    }

    private static BlockState blockState(JsonObject o, String name) {
        Block block = BuiltInRegistries.BLOCK.getValue(id(req(o, name).getAsJsonObject(), "Name"));
        if (block == null) throw new IllegalStateException(name + ": unknown block");
        return block.defaultBlockState();
    }

    private static ConfiguredFeature<?, ?> configuredFeature(JsonElement json) {
        Feature<?> feature = BuiltInRegistries.FEATURE.getValue(id(json.getAsJsonObject(), "type"));
        if (feature == null) throw new IllegalStateException("unknown feature " + json.getAsJsonObject().get("type"));
        return feature.configure(req(json.getAsJsonObject(), "config")).getOrThrow();
    }

    private static Identifier id(JsonObject o, String name) {
        return Identifier.parse(req(o, name).getAsString());
    }

    private static JsonElement req(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null) throw new IllegalStateException("no " + name);
        return e;
    }
}
