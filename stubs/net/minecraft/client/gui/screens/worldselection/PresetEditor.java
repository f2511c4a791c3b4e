// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.PresetEditor: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** Opens the Customize screen of a world preset. */
public interface PresetEditor {
    /** The editors by world preset; the game's own (flat, single biome) are not stood in. */
    Map<Optional<ResourceKey<WorldPreset>>, PresetEditor> EDITORS = new HashMap<>();

    Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context);
}
