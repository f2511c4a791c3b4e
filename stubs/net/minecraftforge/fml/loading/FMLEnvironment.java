// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: only the side.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The physical side, set by the loader before mods are constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
