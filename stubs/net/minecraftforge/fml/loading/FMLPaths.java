// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: only the config folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The loader's folders; the config folder lies in the game folder. */
public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config");

    public static void loadAbsolutePaths(Path gameDir) {
        CONFIGDIR.path = gameDir.resolve("config");
    }

    public Path get() {
        return path;
    }
}
