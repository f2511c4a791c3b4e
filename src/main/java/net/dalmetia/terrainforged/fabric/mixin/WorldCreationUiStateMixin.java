/*
 * Hooks world creation so a preset editor is chosen by the registry key of the selected world
 * preset.
 */
package net.dalmetia.terrainforged.fabric.mixin;

import net.dalmetia.terrainforged.mc.client.TerrainForgedPresetEditor;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Supplies the preset editor from {@link TerrainForgedPresetEditor} for the selected world preset; when it offers none, vanilla's lookup runs as usual. */
@Mixin(WorldCreationUiState.class)
public abstract class WorldCreationUiStateMixin {

    /**
     * HEAD injection with cancellable set means calling setReturnValue skips vanilla's body, and
     * returning without it lets vanilla run.
     */
    @Inject(method = "getPresetEditor", at = @At("HEAD"), cancellable = true)
    private void terrainforged$presetEditor(CallbackInfoReturnable<PresetEditor> cir) {
        // The cast goes through Object because the mixin class is not a WorldCreationUiState at
        // compile time.
        Holder<WorldPreset> preset = ((WorldCreationUiState) (Object) this).getWorldType().preset();
        if (preset == null) {
            return;
        }
        // A holder with no key, or an empty or null result from forPreset, leaves the return value
        // unset.
        preset.unwrapKey().map(TerrainForgedPresetEditor::forPreset).ifPresent(cir::setReturnValue);
    }
}
