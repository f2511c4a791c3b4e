// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationUiState: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.OptionalLong;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** What the world-creation screen has chosen: seed text, world type and the settings. */
public class WorldCreationUiState {
    private WorldCreationContext settings;
    private String seed = "";
    private WorldTypeEntry worldType = new WorldTypeEntry(null);

    public WorldCreationUiState(WorldCreationContext settings) {
        this.settings = settings;
    }

    public String getSeed() {
        return seed;
    }

    /** The typed seed; a parsable one becomes the options' seed. */
    public void setSeed(String seed) {
        this.seed = seed;
        OptionalLong parsed = WorldOptions.parseSeed(seed);
        if (parsed.isPresent()) {
            settings = new WorldCreationContext(new WorldOptions(parsed.getAsLong()),
                    settings.selectedDimensions(), settings.worldgenLoadContext());
        }
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    /** Selects the world type, taking its preset's dimensions. */
    public void setWorldType(WorldTypeEntry type) {
        worldType = type;
        if (type.preset() != null) {
            updateDimensions((access, dims) -> type.preset().value().createWorldDimensions());
        }
    }

    /** The editor registered for the selected preset, or null. */
    public PresetEditor getPresetEditor() {
        Holder<WorldPreset> preset = worldType.preset();
        return preset != null ? PresetEditor.EDITORS.get(preset.unwrapKey()) : null;
    }

    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        settings = settings.withDimensions(updater);
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }
}
