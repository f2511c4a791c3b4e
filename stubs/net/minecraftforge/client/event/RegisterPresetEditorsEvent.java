// Stand-in for Forge's net.minecraftforge.client.event.RegisterPresetEditorsEvent: only what the mod calls.
package net.minecraftforge.client.event;

import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted on the mod bus on a client, so mods can add editors for their world presets. */
public final class RegisterPresetEditorsEvent {
    public static EventBus<RegisterPresetEditorsEvent> getBus(BusGroup modBus) {
        return modBus.bus(RegisterPresetEditorsEvent.class);
    }

    public void register(ResourceKey<WorldPreset> key, PresetEditor editor) {
        PresetEditor.EDITORS.put(Optional.of(key), editor);
    }
}
