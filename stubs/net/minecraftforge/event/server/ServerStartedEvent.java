// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent: only what the mod calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted once the server has started. */
public final class ServerStartedEvent {
    public static final EventBus<ServerStartedEvent> BUS = new EventBus<>();

    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
