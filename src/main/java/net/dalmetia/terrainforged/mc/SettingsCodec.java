package net.dalmetia.terrainforged.mc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.HashMap;
import java.util.Map;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;

/**
 * Codec for {@link TerrainSettings}, encoded as an {@code id -> value} map.
 *
 * <p>A map carrying the {@value #FROM_CONFIG} marker is treated as a profile flag
 * (value {@code >= 2} -&gt; TALL, else STANDARD) and resolved against the config.
 */
public final class SettingsCodec {

    /** Magic key that means "resolve a default profile from the config at decode time". */
    public static final String FROM_CONFIG = "from_config";

    /**
     * Encoding writes toMap() and not the from_config marker, so a re-encoded value decodes as a
     * plain map.
     */
    public static final Codec<TerrainSettings> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                    .comapFlatMap(SettingsCodec::decode,
                                  settings -> new HashMap<>(settings.toMap()));

    private SettingsCodec() {}

    /**
     * Two inputs, resolved directly into the concrete value:
     * <ul>
     *   <li>{@value #FROM_CONFIG} marker &rarr; {@code >= 2} TALL, else STANDARD, loaded from
     *       the config.</li>
     *   <li>plain map &rarr; a missing stream chance is set to zero, then the map is decoded.</li>
     * </ul>
     */
    private static DataResult<TerrainSettings> decode(Map<String, Double> map) {
        Double profileFlag = map.get(FROM_CONFIG);
        if (profileFlag != null) {
            // A flag of 2.0 or 3.0 selects TALL, while 1.0 or 0.0 selects STANDARD. Every other
            // key in the map is ignored.
            TerrainForgedConfig.Profile profile = profileFlag >= 2
                    ? TerrainForgedConfig.Profile.TALL
                    : TerrainForgedConfig.Profile.STANDARD;
            return DataResult.success(TerrainForgedConfig.load(profile));
        }
        // A map without the stream chance leaves streams off.
        if (!map.containsKey(TerrainSettings.Key.STREAM_CHANCE.id)) {
            // The map is copied so the incoming one is not changed.
            map = new HashMap<>(map);
            map.put(TerrainSettings.Key.STREAM_CHANCE.id, 0.0);
        }
        return DataResult.success(TerrainSettings.fromMap(map));
    }
}
