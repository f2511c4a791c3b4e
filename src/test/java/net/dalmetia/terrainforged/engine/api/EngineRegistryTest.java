/*
 * Checks that the engine registry hands out one shared engine per distinct seed, settings and
 * minimum height, and that clear() drops the cached engines.
 */
package net.dalmetia.terrainforged.engine.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;

class EngineRegistryTest {

    /** Equal (seed, settings, minY) share one engine; any difference gets its own. */
    @Test
    void sharesEnginesForTheSameWorld() {
        TerrainSettings s = TerrainSettings.defaults();
        var e = EngineRegistry.get(5, s, -64);
        // A copy rebuilt through toMap and fromMap must find the same engine, so the test expects
        // settings to be matched by value.
        assertSame(e, EngineRegistry.get(5, TerrainSettings.fromMap(s.toMap()), -64));
        assertNotSame(e, EngineRegistry.get(6, s, -64));
        assertNotSame(e, EngineRegistry.get(5, s, 0));
        assertNotSame(e, EngineRegistry.get(5, s.with(TerrainSettings.Key.RIVER_COUNT, 3), -64));
        EngineRegistry.clear();
        assertNotSame(e, EngineRegistry.get(5, s, -64));
    }
}
