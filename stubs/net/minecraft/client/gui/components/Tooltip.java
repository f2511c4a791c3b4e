// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown while a widget is hovered. */
public record Tooltip(Component message) {
    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}
