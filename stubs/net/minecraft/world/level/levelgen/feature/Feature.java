// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature: only what the mod and the data loader call.
package net.minecraft.world.level.levelgen.feature;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** A kind of world decoration, placed by the chunk's generation steps. */
public abstract class Feature<FC> {
    private final Codec<FC> configCodec;

    public Feature(Codec<FC> configCodec) {
        this.configCodec = configCodec;
    }

    /** Places the feature; returns whether it changed anything. */
    public abstract boolean place(FeaturePlaceContext<FC> context);

    /** This feature with the {@code config} of a configured feature file. */
    public DataResult<ConfiguredFeature<FC, Feature<FC>>> configure(JsonElement config) {
        return configCodec.parse(config).map(c -> new ConfiguredFeature<>(this, c));
    }
}
