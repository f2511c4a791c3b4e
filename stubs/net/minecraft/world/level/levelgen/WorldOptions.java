// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions: only what the mod and the host call.
package net.minecraft.world.level.levelgen;

import java.util.OptionalLong;

/** The options a world is created with. */
public record WorldOptions(long seed) {
    /** The seed typed on the screen: empty when blank, a number as itself, other text by its hash. */
    public static OptionalLong parseSeed(String text) {
        String s = text.trim();
        if (s.isEmpty()) return OptionalLong.empty();
        try {
            return OptionalLong.of(Long.parseLong(s));
        } catch (NumberFormatException ex) {
            return OptionalLong.of(s.hashCode());
        }
    }
}
