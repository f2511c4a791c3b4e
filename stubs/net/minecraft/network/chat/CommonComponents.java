// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: only what the mod calls.
package net.minecraft.network.chat;

public final class CommonComponents {
    /**
     * The English fallbacks belong to this stub, while the game builds these from plain
     * translation keys.
     */
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
    public static final Component GUI_CANCEL = Component.translatableWithFallback("gui.cancel", "Cancel");

    private CommonComponents() {
    }
}
