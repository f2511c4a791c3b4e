// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider whose value (0..1) follows the mouse when clicked or dragged. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        setValueFromMouse(event.x());
    }

    private void setValueFromMouse(double mouseX) {
        double old = value;
        value = Math.max(0, Math.min(1, (mouseX - (x + 4)) / (width - 8)));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    /**
     * Draws flat filled rectangles here, whereas the game draws the slider and its handle from
     * sprite textures.
     */
    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF2A2A2A);
        int hx = x + (int) (value * (width - 8));
        g.fill(hx, y, hx + 8, y + height, isMouseOver(mouseX, mouseY) ? 0xFFFFFFFF : 0xFF000000);
        g.fill(hx + 1, y + 1, hx + 7, y + height - 1, 0xFF6C6C6C);
        renderMessage(g);
    }
}
