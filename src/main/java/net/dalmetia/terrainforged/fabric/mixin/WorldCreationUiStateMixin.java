package net.dalmetia.terrainforged.fabric.mixin;

import net.dalmetia.terrainforged.mc.client.TerrainForgedPresetEditor;
import net.minecraft.class_5293;
import net.minecraft.class_6880;
import net.minecraft.class_7145;
import net.minecraft.class_8100;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Supplies the preset editor from {@link TerrainForgedPresetEditor} for the selected world preset; when it offers none, vanilla's lookup runs as usual. */
@Mixin(class_8100.class)
public abstract class WorldCreationUiStateMixin {

    @Inject(method = "method_48731", at = @At("HEAD"), cancellable = true)
    private void terrainforged$presetEditor(CallbackInfoReturnable<class_5293> cir) {
        class_6880<class_7145> preset = ((class_8100) (Object) this).method_48730().comp_1238();
        if (preset == null) {
            return;
        }
        preset.method_40230().map(TerrainForgedPresetEditor::forPreset).ifPresent(cir::setReturnValue);
    }
}
