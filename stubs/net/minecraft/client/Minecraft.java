// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what the mod calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;

/** The client: the open screen in a window of 854 x 480 GUI pixels, the font and the textures. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public Screen screen;
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen ({@code removed}) and opens the new one at the window size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 854, 480);
        }
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
