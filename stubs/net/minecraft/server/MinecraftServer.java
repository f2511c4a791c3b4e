// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a world folder, its overworld and its respawn data.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

/** A server for one world; the spawn starts at the origin at sea level. */
public class MinecraftServer {
    private final Path worldFolder;
    private final ServerLevel overworld;
    private LevelData.RespawnData respawnData;

    public MinecraftServer(Path worldFolder, RegistryAccess access, WorldOptions options, WorldDimensions dimensions) {
        this.worldFolder = worldFolder;
        try {
            Files.createDirectories(worldFolder);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // Only the overworld is built, from the overworld generator of the given dimensions; the
        // game's server makes a level for each dimension in the settings.
        this.overworld = new ServerLevel(dimensions.overworld(), access, options.seed());
        this.respawnData = LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, overworld.getSeaLevel(), 0), 0f, 0f);
    }

    public ServerLevel overworld() { return overworld; }
    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }
    public LevelData.RespawnData getRespawnData() { return respawnData; }
    public void setRespawnData(LevelData.RespawnData respawnData) { this.respawnData = respawnData; }
}
