/*
 * Exercises the world side end to end through the game's own objects. It loads the registries and
 * data, builds overworld generators from the mod's world presets, starts servers in temporary
 * folders and generates chunks. It then compares the resulting blocks with what the engine's
 * column samples predict. Several helpers tie this together. load registers the density function
 * type and the three features and adds them to biomes before loading the data. server wraps the
 * standard preset's generator with chosen settings. find, count and forColumns scan chunks column
 * by column. Every world uses seed 1, so a chunk picked by sampling one world's engine is the same
 * chunk other worlds with that seed then generate.
 */
package net.dalmetia.terrainforged.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;

import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.config.TerrainSettings.Key;
import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;
import net.dalmetia.terrainforged.engine.worldgen.StreamNetwork;
import net.dalmetia.terrainforged.engine.worldgen.SurfaceDecorator;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep.Decoration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world side as the game joins it: the data pack, world creation, chunks, the three features and the spawn. */
class WorldGenTest {
    /**
     * Every world in these tests uses this seed. Chunks picked by sampling one engine are checked
     * in other worlds built from the same seed.
     */
    private static final long SEED = 1;
    private static final TerrainSettings DEFAULTS = TerrainSettings.defaults();

    @TempDir
    Path dir;

    @BeforeEach
    void config() {
        // Config is read from a config folder under the test folder. The first test writes profile
        // files there before loading the data.
        TerrainForgedMod.init(() -> dir.resolve("config"));
    }

    @Test
    void presetsResolveTheProfileFilesAndTheWorldSeedBindsTheEngine() throws Exception {
        // The profile files are written before load, so the two presets pick up sea levels 70 and
        // 90.
        Files.writeString(dir.resolve("config/terrainforged.json"), "{\"world.sea_level\": 70}");
        Files.writeString(dir.resolve("config/terrainforged-tall.json"), "{\"world.sea_level\": 90}");
        RegistryAccess access = load();
        EngineDensityFunction standard = GeneratorSettingsUtil.findEngineFunction(overworld(access, "terrainforged"));
        EngineDensityFunction tall = GeneratorSettingsUtil.findEngineFunction(overworld(access, "terrainforged_tall"));
        assertEquals(70, standard.settings().seaLevel());
        assertEquals(90, tall.settings().seaLevel());
        assertEquals(900, tall.settings().maxElevation()); // the tall world leaves room for its height

        ServerLevel level = new MinecraftServer(dir.resolve("world"), access, new WorldOptions(SEED),
                new WorldDimensions(overworld(access, "terrainforged"))).overworld();
        // The engine bound to this level. Its sea level of 70 shows it took the standard profile
        // file.
        TerrainEngine engine = Engines.of(level);
        assertEquals(70, engine.settings().seaLevel());
        // Rebuild the seed_probe noise from seed 1 the way the world does. seedFrom on that noise
        // must equal the engine's seed.
        var probe = RandomState.create(NoiseGeneratorSettings.dummy(), access.lookupOrThrow(Registries.NOISE), SEED)
                .getOrCreateNoise(ResourceKey.create(Registries.NOISE, TerrainForgedMod.id("seed_probe")));
        assertEquals(EngineDensityFunction.seedFrom(probe), engine.seed());
    }

    @Test
    void customizedGeneratorCarriesSettingsAndItsChunksFollowTheEngine() {
        TerrainSettings settings = DEFAULTS.with(Key.SEA_LEVEL, 70);
        RegistryAccess access = load();
        ChunkGenerator plain = overworld(access, "terrainforged");
        // The returned generator carries the settings in its engine function, and its noise
        // settings take on the sea level of 70 as well.
        ChunkGenerator g = GeneratorSettingsUtil.withSettings(plain, settings);
        assertEquals(settings, GeneratorSettingsUtil.findEngineFunction(g).settings());
        assertEquals(70, ((NoiseBasedChunkGenerator) g).generatorSettings().value().seaLevel());
        // A generator on dummy noise settings gets null from withSettings.
        assertNull(GeneratorSettingsUtil.withSettings(
                new NoiseBasedChunkGenerator(plain.getBiomeSource(), Holder.direct(NoiseGeneratorSettings.dummy())), settings));

        ServerLevel level = new MinecraftServer(dir.resolve("world"), access, new WorldOptions(SEED), new WorldDimensions(g)).overworld();
        TerrainEngine engine = Engines.of(level);
        // Finds a chunk in tile 1,1 or east where some, but not all, of the 256 columns sample
        // below 68. A count that is a multiple of 256 would mean none or all of them.
        int[] c = find(1, 1, (cx, cz) -> count(cx, cz, (x, z) -> engine.sample(x, z).height < 68) % 256 != 0);
        var chunk = level.getChunk(c[0], c[1]);
        forColumns(c, (x, z) -> {
            int top = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            // The ocean-floor heightmap must equal the sampled height rounded up, minus one. For a
            // height of 64.2, that is ceil 65 - 1 = 64.
            assertEquals((int) Math.ceil(engine.sample(x, z).height) - 1, top);
            // At sea level 70, y 69 holds water exactly where the floor top is below 69, and y 70
            // must hold no fluid.
            assertEquals(top < 69, level.getBlockState(new BlockPos(x, 69, z)).getFluidState().is(Fluids.WATER));
            assertTrue(level.getBlockState(new BlockPos(x, 70, z)).getFluidState().isEmpty());
            return true;
        });
    }

    @Test
    void erodeLaysRockCoarseGroundAndScreeUnlessOff() {
        // Temperature min and max are both set to 0.7.
        TerrainSettings warm = DEFAULTS.with(Key.TEMPERATURE_MIN, 0.7).with(Key.TEMPERATURE_MAX, 0.7);
        ServerLevel level = server("on", warm).overworld();
        TerrainEngine engine = Engines.of(level);
        SurfaceDecorator d = engine.surfaceDecorator();
        // Classifies a column. It gives -1 where the decorator does not apply or the sample is
        // below sea level + 1. KEEP gives 2 with scree and 3 without. Any other material gives its
        // ordinal minus one, and the checks expect 0 for stone and 1 for coarse dirt.
        BiFunction<Integer, Integer, Integer> kind = (x, z) -> {
            ColumnSample s = engine.sample(x, z);
            if (!d.applies(s) || s.height < level.getSeaLevel() + 1) return -1;
            SurfaceDecorator.Material m = d.material(s, x, z);
            return m == SurfaceDecorator.Material.KEEP ? (d.scree(s, x, z) ? 2 : 3) : m.ordinal() - 1;
        };
        // Needs a chunk in tile 0,3 or east with at least one column each of kinds 0, 1 and 2.
        int[] c = find(0, 3, (cx, cz) -> count(cx, cz, (x, z) -> kind.apply(x, z) == 0) > 0
                && count(cx, cz, (x, z) -> kind.apply(x, z) == 1) > 0 && count(cx, cz, (x, z) -> kind.apply(x, z) == 2) > 0);
        level.getChunk(c[0], c[1]);
        forColumns(c, (x, z) -> {
            int k = kind.apply(x, z);
            BlockState top = top(level, x, z);
            // Only tops that block motion are checked. Other tops, and columns of kind -1, are
            // skipped.
            if (k >= 0 && top.blocksMotion()) {
                assertTrue(k != 0 || top.is(Blocks.STONE));
                assertEquals(k == 1, top.is(Blocks.COARSE_DIRT));
                assertEquals(k == 2, top.is(Blocks.GRAVEL));
            }
            return true;
        });

        // The same chunk in a world with the erosion decorator off. The erode feature must run
        // zero times and leave no coarse dirt or gravel on top.
        ServerLevel off = server("off", warm.with(Key.EROSION_DECORATOR, 0)).overworld();
        off.getChunk(c[0], c[1]);
        assertEquals(0, off.featureTally().get(TerrainForgedMod.id("erode")));
        assertEquals(0, count(c[0], c[1], (x, z) -> top(off, x, z).is(Blocks.COARSE_DIRT) || top(off, x, z).is(Blocks.GRAVEL)));
    }

    @Test
    void snowErodesAndFollowsTheHeightUnlessOff() {
        TerrainSettings cold = DEFAULTS.with(Key.TEMPERATURE_MIN, 0).with(Key.TEMPERATURE_MAX, 0);
        ServerLevel level = server("on", cold).overworld();
        TerrainEngine engine = Engines.of(level);
        SurfaceDecorator d = engine.surfaceDecorator();
        // A column counts as land when its sample is more than one block above sea level.
        BiFunction<Integer, Integer, Boolean> land = (x, z) -> engine.sample(x, z).height > level.getSeaLevel() + 1;
        // Needs a land column where snow erodes onto a material other than rock. It also needs a
        // land column without erosion that has more than one snow layer.
        int[] c = find(0, 3, (cx, cz) -> count(cx, cz, (x, z) -> land.apply(x, z) && d.snowErodes(engine.sample(x, z), x, z)
                && d.snowyMaterial(engine.sample(x, z), x, z) != SurfaceDecorator.Material.ROCK) > 0
                && count(cx, cz, (x, z) -> land.apply(x, z) && !d.snowErodes(engine.sample(x, z), x, z) && d.snowLayers(engine.sample(x, z)) > 1) > 0);
        // The same chunk is generated in three worlds. The checks sample the first world's engine
        // for all three.
        for (String name : new String[] {"on", "natural snow off", "smooth snow off"}) {
            ServerLevel world = name.equals("on") ? level : server(name, name.startsWith("natural")
                    ? cold.with(Key.NATURAL_SNOW, 0) : cold.with(Key.SMOOTH_SNOW, 0)).overworld();
            world.getChunk(c[0], c[1]);
            forColumns(c, (x, z) -> {
                ColumnSample s = engine.sample(x, z);
                BlockState top = top(world, x, z);
                // Tops holding fluid are skipped.
                if (!top.getFluidState().isEmpty()) return true;
                // With natural snow off, no column counts as eroded. With smooth snow off, erosion
                // still applies.
                boolean erodes = !name.startsWith("natural") && d.snowErodes(s, x, z);
                // Snow must lie on top exactly where the column does not erode.
                assertEquals(!erodes, top.is(Blocks.SNOW), name);
                // Where snow erodes and the snowy material is ROCK, the top must be stone. A snowy
                // dirt top there must not be marked snowy.
                if (erodes && d.snowyMaterial(s, x, z) == SurfaceDecorator.Material.ROCK) assertTrue(top.is(Blocks.STONE), name);
                if (erodes && top.hasProperty(SnowyDirtBlock.SNOWY)) assertFalse(top.getValue(SnowyDirtBlock.SNOWY), name);
                // Unchanged columns: the on world uses the decorator's layer count, but at least
                // 1, and both off worlds use a single layer.
                if (!erodes) assertEquals(name.equals("on") ? Math.max(1, d.snowLayers(s)) : 1, top.getValue(SnowLayerBlock.LAYERS), name);
                return true;
            });
        }
    }

    @Test
    void streamsCarveAboveSeaLevelAndTurnSandBesideThemToGrassUnlessOff() {
        // Stream chance 1, a maximum length of 64, the erosion decorator off, continent type 4 and
        // a fixed temperature of 0.55.
        TerrainSettings settings = DEFAULTS.with(Key.STREAM_CHANCE, 1).with(Key.STREAM_MAX_LENGTH, 64).with(Key.EROSION_DECORATOR, 0)
                .with(Key.CONTINENT_TYPE, 4).with(Key.TEMPERATURE_MIN, 0.55).with(Key.TEMPERATURE_MAX, 0.55); // land only, no beaches
        ServerLevel level = server("on", settings).overworld();
        StreamNetwork streams = Engines.of(level).streams();
        int sea = level.getSeaLevel();
        // A chunk with no stream cell of its own, and a column of it 2 to 6 blocks in line from a stream cell above the sea.
        int[] at = new int[4]; // the column, then the stream cell
        // Scans from tile 0,-1 eastward and fills at with the first matching pair of column and
        // stream cell.
        int[] c = find(0, -1, (cx, cz) -> {
            // The window starts 5 blocks before the chunk and is 26 wide, so it covers the chunk
            // plus 5 blocks on every side.
            int x0 = cx * 16 - 5, z0 = cz * 16 - 5;
            int[] lv = streams.waterLevels(x0, z0, 26, 26, null);
            // Reject any chunk whose own columns have a stream water level. The index (z - z0)·26
            // + x - x0 picks the chunk's columns out of the window.
            if (count(cx, cz, (x, z) -> lv[(z - z0) * 26 + x - x0] != StreamNetwork.NONE) > 0) return false;
            for (int i = 0; i < lv.length; i++) {
                int sx = x0 + i % 26, sz = z0 + i / 26;
                // Clamp the stream cell into the chunk's columns 1 to 14. For sx = cx·16 - 3, bx
                // becomes cx·16 + 1, four blocks away.
                int bx = Math.max(cx * 16 + 1, Math.min(cx * 16 + 14, sx)), bz = Math.max(cz * 16 + 1, Math.min(cz * 16 + 14, sz));
                // Keep only a pair on one line (same x or same z) where both the water level and
                // the column's sampled height are more than 2 above the sea.
                if (lv[i] > sea + 2 && (bx == sx || bz == sz) && Engines.of(level).sample(bx, bz).height > sea + 2) {
                    System.arraycopy(new int[] {bx, bz, sx, sz}, 0, at, 0, 4);
                    return true;
                }
            }
            return false;
        });
        for (ServerLevel world : new ServerLevel[] {level, server("off", settings.with(Key.STREAM_CHANCE, 0)).overworld()}) {
            // Sand is set on the column's top block before the chunk is generated. Generating the
            // chunk must then turn it to grass only in the world with streams.
            BlockPos bank = new BlockPos(at[0], world.getHeight(Heightmap.Types.WORLD_SURFACE_WG, at[0], at[1]) - 1, at[1]);
            world.setBlock(bank, Blocks.SAND.defaultBlockState(), 2);
            world.getChunk(c[0], c[1]);
            assertSame(world == level ? Blocks.GRASS_BLOCK : Blocks.SAND, world.getBlockState(bank).getBlock());
        }
        // Shifting right by 4 turns the stream cell's block coordinates into its chunk
        // coordinates.
        int[] streamChunk = {at[2] >> 4, at[3] >> 4};
        level.getChunk(streamChunk[0], streamChunk[1]);
        // Some column of that chunk must have water on top above sea level, which shows the stream
        // was carved there.
        assertTrue(count(streamChunk[0], streamChunk[1], (x, z) -> top(level, x, z).getFluidState().is(Fluids.WATER)
                && level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) > sea) > 0);
    }

    @Test
    void spawnGoesOnDryLandNearThePickOnce() throws Exception {
        // A world used only to sample where the default engine is dry or wet.
        TerrainEngine engine = Engines.of(server("probe", DEFAULTS).overworld());
        // Needs a chunk in tile 1,1 or east where some, but not all, columns are dry at level 63.
        int[] c = find(1, 1, (cx, cz) -> count(cx, cz, (x, z) -> SpawnPlacer.isDry(engine.sample(x, z), 63)) % 256 != 0);
        int i = 0;
        while (SpawnPlacer.isDry(engine.sample(c[0] * 16 + (i & 15), c[1] * 16 + (i >> 4)), 63)) i++;
        int[] wet = {c[0] * 16 + (i & 15), c[1] * 16 + (i >> 4)};
        // The spawn pick is the wet column. The folder name world is reused by the second server
        // below.
        MinecraftServer server = server("world", DEFAULTS.withSpawn(wet[0], wet[1]));
        SpawnPlacer.onServerStarted(server);
        BlockPos spawn = server.getRespawnData().pos();
        assertTrue(SpawnPlacer.isDry(engine.sample(spawn.getX(), spawn.getZ()), 63));
        // The spawn must lie within SEARCH_RADIUS of the pick on both axes.
        assertTrue(Math.max(Math.abs(spawn.getX() - wet[0]), Math.abs(spawn.getZ() - wet[1])) <= SpawnPlacer.SEARCH_RADIUS, spawn.toString());
        // The spawn's y must equal the motion-blocking, no-leaves height of its column.
        assertEquals(server.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ()), spawn.getY());
        Path marker = dir.resolve("world").resolve(SpawnPlacer.MARKER);
        String placed = Files.readString(marker);

        // A second start in the same folder with a pick 500 blocks away. The marker already
        // exists, so the spawn data and the marker must stay unchanged.
        MinecraftServer again = server("world", DEFAULTS.withSpawn(wet[0] + 500, wet[1]));
        LevelData.RespawnData before = again.getRespawnData();
        SpawnPlacer.onServerStarted(again);
        assertSame(before, again.getRespawnData());
        assertEquals(placed, Files.readString(marker));
    }

    /** Registers the density function type and the features and adds them to the biomes as the Fabric start does, then loads the data. */
    private static RegistryAccess load() {
        // Every call to server repeats these registrations and biome additions before loading the
        // data again.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, TerrainForgedMod.id("engine"), TerrainForgedMod.DENSITY_FUNCTION_CODEC);
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id("erode"), TerrainForgedMod.ERODE);
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id("decorate_snow"), TerrainForgedMod.DECORATE_SNOW);
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id("streams"), TerrainForgedMod.STREAMS);
        RegistryAccess.addFeature(Decoration.RAW_GENERATION, placed("erode"));
        RegistryAccess.addFeature(Decoration.LAKES, placed("streams"));
        RegistryAccess.addFeature(Decoration.TOP_LAYER_MODIFICATION, placed("decorate_snow"));
        return RegistryAccess.load();
    }

    private static ResourceKey<PlacedFeature> placed(String name) {
        return ResourceKey.create(Registries.PLACED_FEATURE, TerrainForgedMod.id(name));
    }

    /**
     * The overworld generator of the mod preset with this id path, such as terrainforged or
     * terrainforged_tall.
     */
    private static ChunkGenerator overworld(RegistryAccess access, String preset) {
        return access.lookupOrThrow(Registries.WORLD_PRESET)
                .getOrThrow(ResourceKey.<WorldPreset>create(Registries.WORLD_PRESET, TerrainForgedMod.id(preset)))
                .value().createWorldDimensions().overworld();
    }

    /** A standard world with {@code settings} put in as the Customize screen's Done does. */
    private MinecraftServer server(String name, TerrainSettings settings) {
        RegistryAccess access = load();
        // Loads fresh data, so every server gets its own registries.
        ChunkGenerator g = GeneratorSettingsUtil.withSettings(overworld(access, "terrainforged"), settings);
        return new MinecraftServer(dir.resolve(name), access, new WorldOptions(SEED), new WorldDimensions(g));
    }

    /**
     * The block one below the world-surface heightmap, which is the column's top block.
     */
    private static BlockState top(ServerLevel level, int x, int z) {
        return level.getBlockState(new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1, z));
    }

    /** The first chunk that passes {@code test}, in the 128-block terrain tile (tileX, tileZ) or the next ones east. */
    private static int[] find(int tileX, int tileZ, BiFunction<Integer, Integer, Boolean> test) {
        // Searches four tiles eastward, each 8x8 chunks. Within a tile the rows run north to
        // south, so the first hit is the first match in that row order.
        for (int t = tileX; t < tileX + 4; t++)
            for (int cz = tileZ * 8; cz < tileZ * 8 + 8; cz++)
                for (int cx = t * 8; cx < t * 8 + 8; cx++)
                    if (test.apply(cx, cz)) return new int[] {cx, cz};
        // Thrown when no chunk in the four tiles passes the test.
        throw new AssertionError("no such chunk near tile " + tileX + ", " + tileZ);
    }

    /**
     * Covers the chunk's 256 columns in row order, with i & 15 for x and i >> 4 for z.
     */
    private static int count(int cx, int cz, BiFunction<Integer, Integer, Boolean> test) {
        int n = 0;
        for (int i = 0; i < 256; i++)
            if (test.apply(cx * 16 + (i & 15), cz * 16 + (i >> 4))) n++;
        return n;
    }

    private static void forColumns(int[] c, BiFunction<Integer, Integer, Boolean> check) {
        // Runs the check on every column and drops the count, so checks make their own assertions
        // and return true.
        count(c[0], c[1], check);
    }
}
