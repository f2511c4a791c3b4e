// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer: only what the mod calls.
package net.fabricmc.api;

/** A mod's main entrypoint, started by the loader. */
public interface ModInitializer {
    void onInitialize();
}
