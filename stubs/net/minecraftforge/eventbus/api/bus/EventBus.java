// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.bus.EventBus: only what the mod calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The listeners of one event type, called in order when an event is posted. */
public final class EventBus<E> {
    private final List<Consumer<E>> listeners = new ArrayList<>();

    public void addListener(Consumer<E> listener) {
        listeners.add(listener);
    }

    public void post(E event) {
        listeners.forEach(l -> l.accept(event));
    }
}
