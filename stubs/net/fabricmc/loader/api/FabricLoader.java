// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only the config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The loader: its config folder lies in the game folder. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
