package net.dalmetia.terrainforged.forge;

import net.dalmetia.terrainforged.mc.client.TerrainForgedPresetEditor;
import net.minecraftforge.client.event.RegisterPresetEditorsEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/**
 * Client-only wiring. The caller only invokes it on a physical client
 * ({@code FMLEnvironment.dist == Dist.CLIENT}).
 */
final class TerrainForgedForgeClient {

    private TerrainForgedForgeClient() {}

    /**
     * Call only on a physical client. Each editor is registered when the event fires, not at this
     * call.
     */
    static void register(BusGroup modBus) {
        // Registers the TerrainForged preset editors on the mod bus.
        RegisterPresetEditorsEvent.getBus(modBus).addListener(event ->
                TerrainForgedPresetEditor.editors().forEach(event::register));
    }
}
