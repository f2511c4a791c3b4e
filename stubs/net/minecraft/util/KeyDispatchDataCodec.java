// Stand-in for Minecraft's net.minecraft.util.KeyDispatchDataCodec: only what the mod calls.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

/** The map codec of one type of a dispatched value. */
public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }
}
