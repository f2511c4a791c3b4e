// Stand-in for Minecraft's net.minecraft.core.Registry: only what the mod and the host call.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries by id; registering an id again replaces its value. */
public class Registry<T> implements HolderGetter<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        registry.bind(id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.bind(key.identifier(), value);
    }

    private Holder.Reference<T> bind(Identifier id, T value) {
        // Binding an id that is already present rebinds its existing reference here, whereas the
        // game's registry throws when a duplicate key is added.
        Holder.Reference<T> ref = entries.computeIfAbsent(id, i -> Holder.Reference.createStandAlone(ResourceKey.create(key, i)));
        ref.bindValue(value);
        return ref;
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> ref = entries.get(id);
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    public Identifier getKey(T value) {
        for (Holder.Reference<T> ref : entries.values())
            if (ref.isBound() && ref.value() == value) return ref.key().identifier();
        return null;
    }

    @Override
    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        Holder.Reference<T> ref = entries.get(key.identifier());
        if (ref == null) throw new IllegalStateException("Missing " + key.identifier() + " in " + this.key.identifier());
        return ref;
    }
}
