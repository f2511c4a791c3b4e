// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what the mod and the generator call.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** A biome: its temperature, its plain surface (top block, and the block below it and under water) and its features by step. */
public final class Biome {
    private final float baseTemperature;
    private final BlockState top, under;
    private final Map<GenerationStep.Decoration, List<Holder<PlacedFeature>>> features = new EnumMap<>(GenerationStep.Decoration.class);

    public Biome(float baseTemperature, BlockState top, BlockState under) {
        this.baseTemperature = baseTemperature;
        this.top = top;
        this.under = under;
    }

    public float getBaseTemperature() { return baseTemperature; }
    public BlockState topMaterial() { return top; }
    public BlockState underMaterial() { return under; }

    /** Colder with height, as the game's: 0.05 per 40 blocks above {@code seaLevel + 17}; snow below 0.15. */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        int above = pos.getY() - (seaLevel + 17);
        return (above > 0 ? baseTemperature - above * 0.05f / 40f : baseTemperature) < 0.15f;
    }

    /** The placed features run at {@code step}, in order; mutable while the registries load. */
    public List<Holder<PlacedFeature>> features(GenerationStep.Decoration step) {
        return features.computeIfAbsent(step, s -> new ArrayList<>());
    }
}
