package net.dalmetia.terrainforged.mc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;

/**
 * TerrainForged settings for new worlds: one preset file per {@link Profile} in the config dir,
 * plus named user presets. Values are copied into each world at creation; existing worlds keep
 * theirs.
 *
 * <p>Generated files are commented via a {@code "_readme"} entry; keys starting with {@code _} are
 * skipped by the loader. Delete a file to regenerate it with the current defaults.
 */
public final class TerrainForgedConfig {
  /**
   * Pretty printing keeps the generated files readable for hand editing.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /**
   * Version of the generated defaults; auto-generated files with an older version are regenerated
   * (the old file is kept as {@code <file>.old}). Files whose readme doesn't end with
   * {@link #AUTO_README_END} are never touched.
   */
  static final int DEFAULTS_VERSION = 4;
  private static final String VERSION_KEY = "_defaults_version";
  private static final String AUTO_README_END = "Delete this file to regenerate defaults.";

  /** The preset profiles, each with its own file and defaults. */
  public enum Profile {
    /** The engine's standard defaults. */
    STANDARD("terrainforged.json", TerrainSettings.defaults()),
    /** Taller terrain (height 900). */
    TALL("terrainforged-tall.json", tallDefaults());

    final String file;
    final TerrainSettings defaults;

    Profile(String file, TerrainSettings defaults) {
      this.file = file;
      this.defaults = defaults;
    }
  }

  private TerrainForgedConfig() {
  }

  /** The {@code terrainforged-tall} preset: higher, larger-scale terrain. */
  public static TerrainSettings tallDefaults() {
    return TerrainSettings.defaults()
        .with(TerrainSettings.Key.TERRAIN_HEIGHT, 900.0)
        .with(TerrainSettings.Key.VERTICAL_SCALE, 0.9)
        .with(TerrainSettings.Key.TERRAIN_SCALE, 1.6)
        .with(TerrainSettings.Key.CONTINENT_SCALE, 4500.0)
        .with(TerrainSettings.Key.REGION_SIZE, 1800.0);
  }

  /** Moves aside a stale auto-generated default file. Other files are never touched. */
  private static void migrate(Profile p, Path file) {
    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      JsonElement el = JsonParser.parseReader(r);
      if (!el.isJsonObject()) return;
      JsonObject o = el.getAsJsonObject();
      // A version value that isn't a number makes getAsInt throw, and the catch below then leaves
      // the file untouched.
      if (o.has(VERSION_KEY) && o.get(VERSION_KEY).getAsInt() >= DEFAULTS_VERSION) return; // current
      // only ever replace files WE generated (their readme ends with our marker)
      JsonElement readme = o.get("_readme");
      // Files written by save() or by hand lack the marker, so they are never replaced, even after
      // the version goes up.
      if (readme == null || !readme.isJsonPrimitive()
          || !readme.getAsString().endsWith(AUTO_README_END)) return;
    } catch (Exception ex) {
      return; // don't touch files we can't read
    }
    try {
      Path old = file.resolveSibling(p.file + ".old");
      // REPLACE_EXISTING overwrites any .old kept from an earlier migration.
      Files.move(file, old, StandardCopyOption.REPLACE_EXISTING); // keep the user's edits
      TerrainForgedMod.LOGGER.info("{}: updated to the new TerrainForged defaults (previous file kept as {})",
          p.file, old.getFileName());
    } catch (IOException ex) {
      TerrainForgedMod.LOGGER.warn("Could not update {} to the new defaults: {}", file, ex.toString());
    }
  }

  public static void ensureDefaults() {
    for (Profile p : Profile.values()) {
      Path file = TerrainForgedMod.configDir().resolve(p.file);
      // The second exists check is needed because migrate may have moved the file away. In that
      // case a fresh default is written in its place.
      if (Files.exists(file)) migrate(p, file);
      if (Files.exists(file)) continue;
      try {
        Files.createDirectories(file.getParent());
        JsonObject root = new JsonObject();
        // The readme must end with AUTO_README_END so that migrate recognises this file on a later
        // version bump.
        root.addProperty("_readme", "TerrainForged settings for NEW worlds using the '"
            + p.name().toLowerCase() + "' preset. Values are copied into each world when it is created; "
            + "existing worlds are unaffected. Out-of-range values are clamped. " + AUTO_README_END);
        root.addProperty(VERSION_KEY, DEFAULTS_VERSION);
        for (Map.Entry<String, Double> e : p.defaults.toPresetMap().entrySet()) {
          root.addProperty(e.getKey(), e.getValue());
        }
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
          GSON.toJson(root, w);
        }
      } catch (IOException ex) {
        TerrainForgedMod.LOGGER.warn("Could not write default config {}: {}", file, ex.toString());
      }
    }
  }

  /**
   * Loads settings for a profile: defaults, overridden by that profile's file. Missing or invalid
   * file → defaults; unknown keys are warned about and ignored; values are sanitised by
   * {@link TerrainSettings#fromMap} (clamped).
   */
  public static TerrainSettings load(Profile p) {
    Path file = TerrainForgedMod.configDir().resolve(p.file);
    // The map is seeded from the defaults, so keys absent from the file keep their default values.
    // Only these keys are accepted from the file.
    Map<String, Double> values = new LinkedHashMap<>(p.defaults.toMap());
    if (!Files.exists(file)) return p.defaults;
    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      JsonElement el = JsonParser.parseReader(r);
      if (!el.isJsonObject()) throw new IllegalStateException("root is not a JSON object");
      for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
        // This also skips _readme and _defaults_version.
        if (e.getKey().startsWith("_")) continue; // comments
        if (!values.containsKey(e.getKey())) {
          TerrainForgedMod.LOGGER.warn("{}: unknown setting '{}' ignored", p.file, e.getKey());
          continue;
        }
        try {
          // An entry that can't be read as a number keeps its default value.
          values.put(e.getKey(), e.getValue().getAsDouble());
        } catch (RuntimeException bad) {
          TerrainForgedMod.LOGGER.warn("{}: '{}' is not a number, using default", p.file, e.getKey());
        }
      }
    } catch (Exception ex) {
      // Any read or parse failure drops every override in the file, not just the bad entry.
      TerrainForgedMod.LOGGER.error("{} is invalid ({}); using defaults for this world", file, ex.toString());
      return p.defaults;
    }
    TerrainSettings s = TerrainSettings.fromMap(values);
    // warn about values that were clamped out of range, so a typo is visible not silent
    for (Map.Entry<String, Double> e : values.entrySet()) {
      double clamped = s.toMap().get(e.getKey());
      // The clamped value is a primitive double, so the boxed value is unboxed and compared by
      // value.
      if (clamped != e.getValue()) {
        TerrainForgedMod.LOGGER.warn("{}: '{}'={} out of range, clamped to {}",
            p.file, e.getKey(), e.getValue(), clamped);
      }
    }
    return s;
  }

  /** Settings for a profile when no file overrides are wanted. */
  public static TerrainSettings defaults(Profile p) {
    return p.defaults;
  }

  /**
   * Writes {@code settings} to the profile's file, as saved from the Customize screen. Same schema
   * as the generated defaults (readme + version), so {@link #load} reads it back. Applies to new
   * worlds only; existing worlds keep what they were created with. Returns whether the write
   * succeeded.
   */
  public static boolean save(Profile p, TerrainSettings settings) {
    Path file = TerrainForgedMod.configDir().resolve(p.file);
    try {
      Files.createDirectories(file.getParent());
      JsonObject root = new JsonObject();
      // This readme leaves out AUTO_README_END, so migrate never replaces a file saved here.
      root.addProperty("_readme", "TerrainForged settings for NEW worlds using the '"
          + p.name().toLowerCase() + "' preset (saved from the Customize screen). "
          + "Existing worlds are unaffected. Out-of-range values are clamped.");
      root.addProperty(VERSION_KEY, DEFAULTS_VERSION);
      for (Map.Entry<String, Double> e : settings.toPresetMap().entrySet()) {
        root.addProperty(e.getKey(), e.getValue());
      }
      try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
        GSON.toJson(root, w);
      }
      return true;
    } catch (IOException ex) {
      TerrainForgedMod.LOGGER.warn("Could not save config {}: {}", file, ex.toString());
      return false;
    }
  }

  // ---- user presets: named settings bundles, one JSON file each ----

  /** Folder holding named user presets (one JSON per preset), under the config dir. */
  public static Path presetDir() {
    return TerrainForgedMod.configDir().resolve("terrainforged").resolve("presets");
  }

  /** A safe preset name: letters, numbers, spaces, {@code _} and {@code -}, trimmed, max 40. */
  public static String sanitizePresetName(String name) {
    // Example: "  My/Preset!  " becomes "MyPreset", and null becomes "". The result contains no
    // path separator or dot.
    String clean = name == null ? "" : name.replaceAll("[^A-Za-z0-9 _-]", "").trim();
    // Trimming again drops a space left at the cut, so the result may be shorter than 40.
    return clean.length() > 40 ? clean.substring(0, 40).trim() : clean;
  }

  /** Names of the user presets on disk, sorted (case-insensitive). */
  public static List<String> listUserPresets() {
    List<String> out = new ArrayList<>();
    Path dir = presetDir();
    if (!Files.isDirectory(dir)) return out;
    try (Stream<Path> stream = Files.list(dir)) {
      stream.filter(f -> f.getFileName().toString().endsWith(".json"))
          .forEach(f -> out.add(f.getFileName().toString().replaceFirst("\\.json$", "")));
    } catch (IOException ex) {
      TerrainForgedMod.LOGGER.warn("Could not list presets in {}: {}", dir, ex.toString());
    }
    out.sort(String.CASE_INSENSITIVE_ORDER);
    return out;
  }

  /** Saves {@code settings} as a named user preset. Returns whether the write succeeded. */
  public static boolean saveUserPreset(String name, TerrainSettings settings) {
    String clean = sanitizePresetName(name);
    // If nothing is left after cleaning, no file is written.
    if (clean.isEmpty()) return false;
    // Saving under an existing name overwrites that preset's file.
    Path file = presetDir().resolve(clean + ".json");
    try {
      Files.createDirectories(file.getParent());
      JsonObject root = new JsonObject();
      // User presets carry no version key and no marker, so migrate never handles them.
      root.addProperty("_readme", "TerrainForged preset '" + clean
          + "' (saved from the Customize screen).");
      for (Map.Entry<String, Double> e : settings.toPresetMap().entrySet()) {
        root.addProperty(e.getKey(), e.getValue());
      }
      try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
        GSON.toJson(root, w);
      }
      return true;
    } catch (IOException ex) {
      TerrainForgedMod.LOGGER.warn("Could not save preset {}: {}", file, ex.toString());
      return false;
    }
  }

  /** Loads a named user preset (clamped on read), or {@code null} if it's missing/corrupt. */
  public static TerrainSettings loadUserPreset(String name) {
    Path file = presetDir().resolve(sanitizePresetName(name) + ".json");
    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      JsonElement el = JsonParser.parseReader(r);
      if (!el.isJsonObject()) return null;
      // Only the keys present in the file are passed on, with unknown keys included. fromMap
      // decides how they are treated.
      Map<String, Double> values = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
        if (e.getKey().startsWith("_")) continue; // comments
        try {
          values.put(e.getKey(), e.getValue().getAsDouble());
        } catch (RuntimeException ignored) {
          // non-numeric value — skip
        }
      }
      return TerrainSettings.fromMap(values);
    } catch (Exception ex) {
      TerrainForgedMod.LOGGER.warn("Could not read preset {}: {}", file, ex.toString());
      // A missing preset file ends up here too and returns null.
      return null;
    }
  }

  /** Deletes a named user preset. Returns whether a file was removed. */
  public static boolean deleteUserPreset(String name) {
    Path file = presetDir().resolve(sanitizePresetName(name) + ".json");
    try {
      // Returns false when there was no such file.
      return Files.deleteIfExists(file);
    } catch (IOException ex) {
      TerrainForgedMod.LOGGER.warn("Could not delete preset {}: {}", file, ex.toString());
      return false;
    }
  }
}
