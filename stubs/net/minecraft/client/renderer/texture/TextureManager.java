// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The registered textures by id. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
