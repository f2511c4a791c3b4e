// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only what the mod calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.Supplier;

/** A value with a name for serialization. */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec for the enum's values by their serialized names. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        return Codec.STRING.comapFlatMap(name -> {
            for (E e : values.get())
                if (e.getSerializedName().equals(name)) return DataResult.success(e);
            return DataResult.error(() -> "Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
