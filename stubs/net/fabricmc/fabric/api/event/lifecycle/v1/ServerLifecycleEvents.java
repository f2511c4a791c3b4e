// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents: only SERVER_STARTED.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event SERVER_STARTED = new Event();

    private ServerLifecycleEvents() {}

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    /** The listeners of the event; the invoker calls each in order. */
    public static final class Event {
        private final List<ServerStarted> listeners = new ArrayList<>();

        public void register(ServerStarted listener) {
            listeners.add(listener);
        }

        public ServerStarted invoker() {
            return server -> listeners.forEach(l -> l.onServerStarted(server));
        }
    }
}
