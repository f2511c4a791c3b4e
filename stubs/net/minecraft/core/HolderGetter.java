// Stand-in for Minecraft's net.minecraft.core.HolderGetter: only what the mod and the host call.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** Looks up registry entries by key. */
public interface HolderGetter<T> {
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);
}
