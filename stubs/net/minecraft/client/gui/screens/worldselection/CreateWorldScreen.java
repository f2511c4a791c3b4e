// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen: only what the mod calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The world-creation screen: holds the choices in its UI state. */
public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(Minecraft minecraft, Screen lastScreen, WorldCreationContext context) {
        super(Component.translatableWithFallback("selectWorld.create", "Create New World"));
        this.uiState = new WorldCreationUiState(context);
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }
}
