// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseRouter: only the channels the mod and the generator use.
package net.minecraft.world.level.levelgen;

/** The density functions of a world: climate channels, surface level and the final density. */
public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
                          DensityFunction erosion, DensityFunction depth, DensityFunction ridges,
                          DensityFunction preliminarySurfaceLevel, DensityFunction finalDensity) {
    public NoiseRouter mapAll(DensityFunction.Visitor v) {
        return new NoiseRouter(temperature.mapAll(v), vegetation.mapAll(v), continents.mapAll(v), erosion.mapAll(v),
                depth.mapAll(v), ridges.mapAll(v), preliminarySurfaceLevel.mapAll(v), finalDensity.mapAll(v));
    }
}
