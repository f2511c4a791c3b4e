package net.dalmetia.terrainforged.engine.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;

/**
 * Shared {@link TerrainEngine} cache keyed by {@code (seed, settings, minY)}.
 *
 * <p>All callers asking for the same world get the same engine instance. The
 * map is bounded (LRU, {@value #CAPACITY} entries); the least recently used
 * engine is dropped once the bound is exceeded.</p>
 */
public final class EngineRegistry {

    /** Distinct engines kept warm. */
    private static final int CAPACITY = 6;

    private record Key(long seed, TerrainSettings settings, int minY) {
    }

    /**
     * Access order (the third argument) makes every lookup move its entry to the tail, so
     * removeEldestEntry, checked after each insert, drops the least recently used engine; the
     * seventh distinct key evicts one.
     */
    private static final Map<Key, TerrainEngine> ENGINES =
            new LinkedHashMap<Key, TerrainEngine>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Key, TerrainEngine> eldest) {
                    return size() > CAPACITY;
                }
            };

    private EngineRegistry() {
    }

    /** The shared engine for this seed, settings and minimum Y, created on first use. */
    public static synchronized TerrainEngine get(long seed, TerrainSettings settings, int minY) {
        Objects.requireNonNull(settings);
        // Lookups reorder the map, so even hits need the lock; a new engine is built while the
        // lock is held, blocking other callers.
        return ENGINES.computeIfAbsent(new Key(seed, settings, minY),
                k -> new TerrainEngine(seed, settings, minY));
    }

    /** Drop every cached engine. */
    public static synchronized void clear() {
        ENGINES.clear();
    }
}
