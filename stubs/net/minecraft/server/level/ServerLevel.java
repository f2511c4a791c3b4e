// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the overworld, generating its chunks on demand.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluid;

/**
 * The overworld. A chunk's terrain and surface are made when any block of it is first read or set, so a
 * feature can read across its chunk's edge; {@link #getChunk} also runs the chunk's features once.
 */
public final class ServerLevel extends Level implements WorldGenLevel {
    private final NoiseBasedChunkGenerator generator;
    private final NoiseGeneratorSettings settings;
    private final ServerChunkCache chunkSource;
    private final Map<ChunkPos, ChunkAccess> chunks = new HashMap<>();
    private final Set<ChunkPos> decorated = new HashSet<>();
    private final Map<Identifier, Integer> tally = new LinkedHashMap<>();
    private int changes;

    public ServerLevel(ChunkGenerator generator, RegistryAccess access, long seed) {
        this.generator = (NoiseBasedChunkGenerator) generator;
        this.settings = this.generator.generatorSettings().value();
        this.chunkSource = new ServerChunkCache(generator, RandomState.create(settings, access.lookupOrThrow(Registries.NOISE), seed));
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }
    public ResourceKey<Level> dimension() { return OVERWORLD; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public int getMinY() { return settings.noiseSettings().minY(); }
    @Override public int getMaxY() { return getMinY() + settings.noiseSettings().height() - 1; }
    @Override public int getSeaLevel() { return settings.seaLevel(); }

    /** Blocks changed by each placed feature, by the feature's id. */
    public Map<Identifier, Integer> featureTally() { return tally; }

    /** The chunk, fully generated: terrain, surface and its features by step. */
    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        ChunkAccess chunk = terrain(pos);
        if (decorated.add(pos)) decorate(chunk);
        return chunk;
    }

    private ChunkAccess terrain(ChunkPos pos) {
        ChunkAccess chunk = chunks.get(pos);
        if (chunk == null) {
            int featureChanges = changes; // terrain made while a feature reads is not the feature's
            chunk = new ChunkAccess(pos, getMinY(), settings.noiseSettings().height(), () -> changes++);
            generator.fillFromNoise(chunk, chunkSource.randomState());
            generator.buildSurface(chunk, this);
            chunks.put(pos, chunk);
            changes = featureChanges;
        }
        return chunk;
    }

    /** Runs each placed feature of the chunk's biomes once, step by step, at the chunk's origin. */
    private void decorate(ChunkAccess chunk) {
        BlockPos origin = new BlockPos(chunk.getPos().getMinBlockX(), getMinY(), chunk.getPos().getMinBlockZ());
        Set<Biome> biomes = new LinkedHashSet<>();
        // Samples 16 columns of this chunk only, while the game gathers every section biome of
        // this chunk and its eight neighbours.
        for (int dx = 0; dx < 16; dx += 4)
            for (int dz = 0; dz < 16; dz += 4)
                biomes.add(getBiome(new BlockPos(origin.getX() + dx, chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, dx, dz),
                        origin.getZ() + dz)).value());
        // Features run in the order the biomes list them, while the game sorts each step by one
        // order shared by all biomes.
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            Set<Holder<PlacedFeature>> features = new LinkedHashSet<>();
            for (Biome biome : biomes) features.addAll(biome.features(step));
            for (Holder<PlacedFeature> feature : features) {
                int before = changes;
                feature.value().place(this, origin);
                tally.merge(feature.unwrapKey().orElseThrow().identifier(), changes - before, Integer::sum);
            }
        }
    }

    private ChunkAccess chunkAt(BlockPos pos) {
        return terrain(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return chunkAt(pos).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return chunkAt(pos).setBlockState(pos, state, flags) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return terrain(new ChunkPos(x >> 4, z >> 4)).getHeight(type, x, z) + 1;
    }

    /** Fluids do not flow in this world: a scheduled tick has nothing to run. */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Reads the noise biome directly, while the game's biome lookup fuzzes the position
        // between neighbouring quarter cells.
        return generator.getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, chunkSource.randomState().router());
    }
}
