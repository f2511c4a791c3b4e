/*
 * Holds the mod's shared ids, logger, density-function codec, feature singletons and a replaceable
 * supplier for the config folder. init swaps in the loader's folder and then writes or migrates
 * the default preset files, so config reads after it resolve against that folder.
 */
package net.dalmetia.terrainforged.mc;

import com.mojang.serialization.MapCodec;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry for TerrainForged: ids, the logger, the density function codec, the world-gen
 * features, and the config dir supplied by the loader.
 */
public final class TerrainForgedMod {
  public static final String MOD_ID = "terrainforged";
  public static final String MOD_NAME = "TerrainForged";
  public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);
  public static final String DENSITY_FUNCTION_ID = "engine";
  public static final String ERODE_ID = "erode";
  public static final String DECORATE_SNOW_ID = "decorate_snow";
  public static final String STREAMS_ID = "streams";

  public static final MapCodec<EngineDensityFunction> DENSITY_FUNCTION_CODEC = EngineDensityFunction.MAP_CODEC;
  public static final Feature<NoneFeatureConfiguration> ERODE = new ErodeFeature();
  public static final Feature<NoneFeatureConfiguration> DECORATE_SNOW = new DecorateSnowFeature();
  public static final Feature<NoneFeatureConfiguration> STREAMS = new StreamFeature();

  /**
   * Until init replaces it, this yields a path relative to the working directory.
   */
  private static Supplier<Path> configDir = () -> Paths.get("config");

  private TerrainForgedMod() {
  }

  /**
   * Prefixes the mod namespace, so id(STREAMS_ID) gives terrainforged:streams.
   */
  public static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath(MOD_ID, path);
  }

  public static void init(Supplier<Path> loaderConfigDir) {
    // Must be set before ensureDefaults, which resolves every preset file through configDir().
    configDir = loaderConfigDir;
    TerrainForgedConfig.ensureDefaults();
    LOGGER.info("{} initialised (Made by Alex Example); config folder: {}", MOD_NAME, configDir.get());
  }

  /** The config dir supplied by the loader at init, or {@code config} before that. */
  public static Path configDir() {
    // The supplier is re-evaluated on each call rather than cached.
    return configDir.get();
  }
}
