// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: only what the mod calls.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/** Entries of one mod for one registry, registered once the register is put on the mod bus. */
public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final String modId;
    private final Map<String, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public void register(String name, Supplier<? extends T> value) {
        entries.put(name, value);
    }

    /** Registers the entries into the built-in registry at once (the game would at its registry event). */
    @SuppressWarnings("unchecked")
    public void register(BusGroup modBus) {
        Registry<T> target = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(registry.identifier());
        entries.forEach((name, value) -> Registry.register(target, Identifier.fromNamespaceAndPath(modId, name), value.get()));
    }
}
