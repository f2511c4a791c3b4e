/*
 * Registers the mod's density function codec and three terrain features through deferred
 * registers, then, when Forge constructs the mod, passes the config directory to
 * TerrainForgedMod.init and attaches both registers to the mod bus group. It also hooks spawn
 * placement onto server start and adds the preset editors only on a physical client.
 */
package net.dalmetia.terrainforged.forge;

import com.mojang.serialization.MapCodec;

import net.dalmetia.terrainforged.mc.SpawnPlacer;
import net.dalmetia.terrainforged.mc.TerrainForgedMod;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;

/** Forge entry point: registers the density function type and features, and wires the server and client events. */
@Mod(TerrainForgedMod.MOD_ID)
public final class TerrainForgedForge {

    /**
     * Both registers are filled by the static block, which runs before the constructor attaches
     * them to the mod bus group.
     */
    private static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSITY_FUNCTIONS =
            DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, TerrainForgedMod.MOD_ID);
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, TerrainForgedMod.MOD_ID);

    static {
        // The suppliers run only when the registry is populated, returning the objects held in
        // TerrainForgedMod at that time.
        DENSITY_FUNCTIONS.register(TerrainForgedMod.DENSITY_FUNCTION_ID, () -> TerrainForgedMod.DENSITY_FUNCTION_CODEC);
        FEATURES.register(TerrainForgedMod.ERODE_ID,         () -> TerrainForgedMod.ERODE);
        FEATURES.register(TerrainForgedMod.DECORATE_SNOW_ID, () -> TerrainForgedMod.DECORATE_SNOW);
        FEATURES.register(TerrainForgedMod.STREAMS_ID,       () -> TerrainForgedMod.STREAMS);
    }

    public TerrainForgedForge(FMLJavaModLoadingContext context) {
        // The config directory is passed as a method reference, so its path is resolved when the
        // supplier is called.
        TerrainForgedMod.init(FMLPaths.CONFIGDIR::get);

        BusGroup modBus = context.getModBusGroup();
        DENSITY_FUNCTIONS.register(modBus);
        FEATURES.register(modBus);

        // This listener is on the server-started event bus, not the mod bus, and SpawnPlacer
        // catches its own runtime failures.
        ServerStartedEvent.BUS.addListener(
                event -> SpawnPlacer.onServerStarted(event.getServer()));

        // The client wiring class and the preset editors it refers to are only touched inside this
        // check.
        if (FMLEnvironment.dist == Dist.CLIENT)
            TerrainForgedForgeClient.register(modBus);
    }
}
