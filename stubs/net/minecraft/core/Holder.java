// Stand-in for Minecraft's net.minecraft.core.Holder: only what the mod and the host call.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value, either direct or a registry entry with a key and tags. */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        public boolean is(TagKey<T> tag) { return false; }
    }

    /** A registry entry; its value is bound when registered. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        private Reference(ResourceKey<T> key) {
            this.key = key;
        }

        public static <T> Reference<T> createStandAlone(ResourceKey<T> key) {
            return new Reference<>(key);
        }

        public ResourceKey<T> key() { return key; }

        public T value() {
            if (value == null) throw new IllegalStateException("Unbound value for " + key);
            return value;
        }

        public boolean isBound() { return value != null; }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        void bindValue(T value) { this.value = value; }
        public void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }
    }
}
