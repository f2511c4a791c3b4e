// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: only what the mod calls.
package net.minecraft.client.input;

/** A mouse button press or release at a GUI position; button 0 is left, 1 right. */
public record MouseButtonEvent(double x, double y, int button) {
}
