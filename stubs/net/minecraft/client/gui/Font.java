// Stand-in for Minecraft's net.minecraft.client.gui.Font: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The GUI font: every character 6 pixels wide, 9 high. */
public class Font {
    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
