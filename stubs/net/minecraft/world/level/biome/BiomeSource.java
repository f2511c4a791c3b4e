// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: the overworld's multi-noise biomes as a small table.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;

/** Picks the biome of a spot from the router's climate channels, by the game's overworld thresholds. */
public final class BiomeSource {
    /** name, base temperature, surface block, tag (if any). */
    private static final Object[][] OVERWORLD = {
            {"deep_ocean", .5f, Blocks.GRAVEL}, {"ocean", .5f, Blocks.GRAVEL}, {"frozen_ocean", 0f, Blocks.GRAVEL},
            {"beach", .8f, Blocks.SAND, BiomeTags.IS_BEACH}, {"snowy_beach", .05f, Blocks.SAND, BiomeTags.IS_BEACH},
            {"river", .5f, Blocks.SAND}, {"frozen_river", 0f, Blocks.SAND},
            {"snowy_plains", 0f, Blocks.GRASS_BLOCK}, {"snowy_taiga", -.5f, Blocks.GRASS_BLOCK},
            {"plains", .8f, Blocks.GRASS_BLOCK}, {"forest", .7f, Blocks.GRASS_BLOCK}, {"taiga", .25f, Blocks.GRASS_BLOCK},
            {"savanna", 2f, Blocks.GRASS_BLOCK}, {"jungle", .95f, Blocks.GRASS_BLOCK},
            {"desert", 2f, Blocks.SAND}, {"badlands", 2f, Blocks.RED_SAND, BiomeTags.IS_BADLANDS},
            {"jagged_peaks", -.7f, Blocks.STONE}, {"stony_peaks", 1f, Blocks.STONE}};

    /** Inland biomes by temperature (rows) and humidity (columns). */
    private static final String[][] MIDDLE = {
            {"snowy_plains", "snowy_plains", "snowy_plains", "snowy_taiga", "snowy_taiga"},
            {"plains", "plains", "forest", "taiga", "taiga"},
            {"plains", "plains", "forest", "forest", "forest"},
            {"savanna", "savanna", "forest", "jungle", "jungle"},
            {"desert", "desert", "desert", "desert", "desert"}};

    private final HolderGetter<Biome> biomes;

    public BiomeSource(HolderGetter<Biome> biomes) {
        this.biomes = biomes;
    }

    /** Registers the overworld biomes with their tags; returns them. */
    @SuppressWarnings("unchecked")
    public static List<Biome> bootstrap(Registry<Biome> registry) {
        List<Biome> out = new ArrayList<>();
        for (Object[] b : OVERWORLD) {
            Block top = (Block) b[2];
            // Each biome carries a top block and an under-block (dirt under grass, otherwise the
            // top block again), which the stub generator uses in place of the game's surface
            // rules.
            Biome biome = new Biome((float) b[1], top.defaultBlockState(),
                    (top == Blocks.GRASS_BLOCK ? Blocks.DIRT : top).defaultBlockState());
            Registry.registerForHolder(registry, key((String) b[0]), biome)
                    .bindTags(b.length > 3 ? List.of((TagKey<Biome>) b[3]) : List.of());
            out.add(biome);
        }
        return out;
    }

    /** The biome at quart (4-block) coordinates. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z, NoiseRouter router) {
        DensityFunction.FunctionContext p = new DensityFunction.SinglePointContext(x << 2, y << 2, z << 2);
        return biomes.getOrThrow(key(pick(router.temperature().compute(p), router.vegetation().compute(p),
                router.continents().compute(p), router.erosion().compute(p), router.ridges().compute(p))));
    }

    /**
     * The game matches a climate point to the nearest entry of a parameter list; this stub sorts
     * the channels into fixed bands, never looks at depth, and yields only the eighteen biomes
     * above.
     */
    private static String pick(double t, double h, double c, double e, double w) {
        int ti = band(t, -0.45, -0.15, 0.2, 0.55), hi = band(h, -0.35, -0.1, 0.1, 0.3);
        if (c < -0.19) return ti == 0 ? "frozen_ocean" : c < -0.455 ? "deep_ocean" : "ocean";
        if (c < -0.11) return ti == 0 ? "snowy_beach" : ti == 4 ? "desert" : "beach";
        if (Math.abs(w) < 0.05) return ti == 0 ? "frozen_river" : "river";
        if (ti == 4 && e < -0.375) return "badlands";
        if (e < -0.78) return ti < 3 ? "jagged_peaks" : "stony_peaks";
        return MIDDLE[ti][hi];
    }

    private static int band(double v, double... limits) {
        int i = 0;
        while (i < limits.length && v >= limits[i]) i++;
        return i;
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }
}
