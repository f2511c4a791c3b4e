// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.bus.BusGroup: only what the mod calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.HashMap;
import java.util.Map;

/** A group of buses, one per event type. */
public final class BusGroup {
    private final Map<Class<?>, EventBus<?>> buses = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E> EventBus<E> bus(Class<E> type) {
        return (EventBus<E>) buses.computeIfAbsent(type, t -> new EventBus<>());
    }
}
