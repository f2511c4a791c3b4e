// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist: only what the mod calls.
package net.minecraftforge.api.distmarker;

/** The physical side. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
