// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only what the mod and the host call.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;

/** The registries filled in code (by the game and by mods), each registered in {@link #REGISTRY} under its key. */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final Registry<Block> BLOCK = registry(Registries.BLOCK);
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = registry(Registries.DENSITY_FUNCTION_TYPE);
    public static final Registry<Feature<?>> FEATURE = registry(Registries.FEATURE);

    static {
        // Only this feature is registered here, while the game registers all of its features.
        Registry.register(FEATURE, Identifier.withDefaultNamespace("freeze_top_layer"), new SnowAndFreezeFeature());
    }

    private BuiltInRegistries() {}

    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key) {
        return Registry.register(REGISTRY, key.identifier(), new Registry<>(key));
    }
}
