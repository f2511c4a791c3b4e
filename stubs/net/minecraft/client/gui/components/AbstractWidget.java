// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget in a rectangle with a message; takes left clicks and drags while active. */
public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    public boolean active = true;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * There is no visible flag here; the game's check also requires the widget to be visible.
     */
    public boolean isMouseOver(double mx, double my) {
        return active && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /**
     * No click sound is played here, unlike the game's widget, which plays one on a successful
     * click.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        onClick(event, doubleClick);
        return true;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (event.button() != 0) {
            return false;
        }
        onDrag(event, dx, dy);
        return true;
    }

    /**
     * No onRelease hook is called here; the game's widget calls it for a valid button.
     */
    public boolean mouseReleased(MouseButtonEvent event) {
        return event.button() == 0;
    }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        return false;
    }

    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderWidget(g, mouseX, mouseY);
        if (tooltip != null && isMouseOver(mouseX, mouseY)) {
            g.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip.message(), mouseX, mouseY);
        }
    }

    /** A framed box (white frame when hovered) with the message centred, cut at the box's edges. */
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(x, y, x + width, y + height, isMouseOver(mouseX, mouseY) ? 0xFFFFFFFF : 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF6C6C6C : 0xFF343434);
        renderMessage(g);
    }

    protected void renderMessage(GuiGraphics g) {
        Font font = Minecraft.getInstance().font;
        g.enableScissor(x + 2, y, x + width - 2, y + height);
        g.drawString(font, message, Math.max(x + 2, x + (width - font.width(message)) / 2), y + (height - 7) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.disableScissor();
    }
}
