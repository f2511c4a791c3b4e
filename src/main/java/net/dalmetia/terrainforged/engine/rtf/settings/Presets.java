/*
 * Builds the five legacy presets as maps from settings key to number. Each array is written onto
 * consecutive Key constants by ordinal, so an array's position i sets the key i places after its
 * starting key. As a result, the order of Key's declarations has to match the array layouts
 * exactly. Lite and Vanilla-ish share one body, and the other three spell out every array.
 */
package net.dalmetia.terrainforged.engine.rtf.settings;

import static net.dalmetia.terrainforged.engine.config.TerrainSettings.Key.*;

import java.util.EnumMap;
import java.util.Map;

import net.dalmetia.terrainforged.engine.config.TerrainSettings.Key;

/**
 * The legacy presets, with their published figures.
 *
 * <p>Each row sets a run of keys in their declaration order, starting at the named key.</p>
 */
public final class Presets {

    private Presets() {
    }

    public static Preset makeLegacyDefault() {
        // The world array holds 14 values, climate 20, terrain 4, weights 9, rivers 24 and erosion
        // 12. A longer array would spill into the keys after its run, and because put replaces, a
        // later run then overwrites them.
        return preset(new double[]{3000, 2, 0.7, 0.25, 0.25, 5, 0.26, 4.33, 0.1, 0.25, 0.327, 0.448, 0.502, 63},
                new double[]{6, 2, 0, 0.98, 0.05, 6, 1, 0, 1, 0, 225, 8, 150, 80, 8, 24, 2, 0.5, 2.65, 14},
                new double[]{1200, 0.98, 1.0, 1}, new double[]{1, 2, 2, 1.5, 1.5, 1, 2, 2.5, 5},
                new double[]{8, 5, 2, 6, 20, 8, 0.75, 4, 1, 4, 14, 5, 0.975,
                        0.3, 0, 0.03, 10, 75, 150, 2, 10, 0.6, 175, 225},
                new double[]{135, 12, 0.7, 0.7, 0.5, 0.5, 1, 1.8, 0.9, 1, 1, 1});
    }

    public static Preset makeLegacyBeautiful() {
        return preset(new double[]{3000, 0, 0.8, 0.25, 0.25, 5, 0.26, 4.33, 0.1, 0.25, 0.326, 0.448, 0.5, 63},
                new double[]{7, 1, 0, 1, -0.004, 6, 1, 0, 1, 0, 185, 8, 150, 80, 8, 24, 2, 0.5, 2.65, 14},
                new double[]{1356, 1.0, 1.175, 1},
                new double[]{1.519, 2.164, 2.706, 1.184, 2.576, 1.493, 3.555, 2.911, 7.5},
                new double[]{14, 5, 1, 4, 20, 5, 0.504, 3, 1, 2, 12, 4, 0.5,
                        0.671, 0, 0.028, 8, 75, 150, 2, 7, 0.865, 134, 201},
                new double[]{175, 12, 0.648, 0.657, 0.5, 0.5, 1, 1.855, 0.916, 1, 1, 1});
    }

    public static Preset makeLegacyHugeBiomes() {
        return preset(new double[]{4029, 0, 0.8, 0.25, 0.25, 5, 0.26, 4.33, 0.1, 0.25, 0.326, 0.448, 0.5, 63},
                new double[]{4, 2, 0, 1, 0.097, 3, 1, 0, 1, 0, 402, 5, 180, 110, 6, 24, 1, 0.5, 2.65, 60},
                new double[]{1507, 1.0, 1.175, 1}, new double[]{1, 2, 2, 1.5, 1.5, 1, 2, 2.5, 5},
                new double[]{13, 5, 1, 5, 28, 9, 0.27, 3, 1, 3, 18, 3, 0.7,
                        0.595, 0, 0.028, 10, 75, 150, 2, 10, 0.86, 175, 225},
                new double[]{165, 15, 0.612, 0.652, 0.5, 0.5, 1, 1.799, 0.898, 1, 1, 1});
    }

    public static Preset makeLegacyLite() {
        // Vanilla-ish passes decorate 0 instead of 1 and a slightly different jitter and radius.
        return lite(0.765, 1.799, 1);
    }

    public static Preset makeLegacyVanillaish() {
        return lite(0.763, 1.8, 0);
    }

    /** Lite and Vanilla-ish differ only in continent jitter, smoothing radius and decoration. */
    private static Preset lite(double jitter, double radius, double decorate) {
        // Here jitter fills the third world value; in the erosion array, radius fills the eighth
        // value and decorate the last three.
        return preset(new double[]{2000, 0, jitter, 0.25, 0.25, 5, 0.26, 4.33, 0.1, 0.25, 0.326, 0.448, 0.5, 63},
                new double[]{4, 1, 0, 0.98, 0.05, 5, 1, 0, 1, 0, 176, 6, 150, 80, 8, 24, 2, 0.5, 2.65, 14},
                new double[]{690, 0.629, 0.629, 0}, new double[]{1, 1.25, 2.5, 2, 2.5, 1.5, 3, 3.5, 6},
                new double[]{11, 5, 2, 6, 20, 8, 0.507, 4, 1, 4, 14, 5, 0.493,
                        0.462, 0, 0.028, 10, 75, 150, 2, 10, 0.796, 196, 255},
                new double[]{100, 12, 0.699, 0.699, 0.5, 0.5, 2, radius, 0.75,
                        decorate, decorate, decorate});
    }

    /**
     * world: continent scale .. sea level; climate: temperature scale .. biome edge strength;
     * terrain: region size, vertical and horizontal scale, fancy mountains, then the nine
     * weights (each type's base, vertical and horizontal scale set to 1); rivers: river count ..
     * wetland size max; erosion: droplets .. smooth snow layers.
     */
    private static Preset preset(double[] world, double[] climate, double[] terrain, double[] weights,
                                 double[] rivers, double[] erosion) {
        // Any key that no run reaches is simply absent from the map.
        Map<Key, Double> m = new EnumMap<>(Key.class);
        run(m, CONTINENT_SCALE, world);
        run(m, TEMPERATURE_SCALE, climate);
        run(m, REGION_SIZE, terrain);
        for (int t = 0; t < weights.length; t++) {
            // Each terrain type takes four keys in a row: its weight and then three keys set to 1.
            // For example, t = 2 writes weights[2] at STEPPE_WEIGHT's ordinal + 8 and 1 into the
            // next three keys.
            run(m, Key.values()[STEPPE_WEIGHT.ordinal() + 4 * t], weights[t], 1, 1, 1);
        }
        run(m, RIVER_COUNT, rivers);
        run(m, EROSION_DROPLETS, erosion);
        return new Preset(m);
    }

    private static void run(Map<Key, Double> m, Key first, double... values) {
        // A run that goes past the last Key makes the values() index throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) m.put(Key.values()[first.ordinal() + i], values[i]);
    }
}
