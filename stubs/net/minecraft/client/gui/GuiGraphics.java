// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only what the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Draws the GUI into an image (headless AWT), one GUI pixel per image pixel; keeps the text drawn. */
public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D g;
    /** Every string drawn, in order. */
    public final List<String> texts = new ArrayList<>();
    private Runnable tooltip;

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    /** The finished frame: with the tooltip, if any, drawn on top. */
    public BufferedImage image() {
        if (tooltip != null) {
            tooltip.run();
            tooltip = null;
        }
        return image;
    }

    /** A tooltip beside the mouse, drawn over everything else when the frame is finished. */
    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
        tooltip = () -> {
            int w = font.width(text);
            int x = Math.max(4, Math.min(mouseX + 12, image.getWidth() - w - 4));
            fill(x - 3, mouseY - 15, x + w + 3, mouseY - 1, 0xF0100010);
            drawString(font, text, x, mouseY - 11, 0xFFFFFFFF);
        };
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Text with its shadow, {@code y} at the top of the capitals. */
    public void drawString(Font font, String text, int x, int y, int argb) {
        texts.add(text);
        g.setColor(new Color((argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2, true));
        g.drawString(text, x + 1, y + 8);
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + 7);
    }

    public void drawString(Font font, Component text, int x, int y, int argb) {
        drawString(font, text.getString(), x, y, argb);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int argb) {
        drawString(font, text, x - font.width(text) / 2, y, argb);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int argb) {
        drawCenteredString(font, text.getString(), x, y, argb);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        g.setClip(null);
    }

    /** Draws the region (u, v, uWidth, vHeight) of a registered texture scaled to width x height at (x, y). */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        NativeImage pixels = Minecraft.getInstance().getTextureManager().getTexture(texture).getPixels();
        BufferedImage region = new BufferedImage(uWidth, vHeight, BufferedImage.TYPE_INT_ARGB);
        for (int j = 0; j < vHeight; j++) {
            for (int i = 0; i < uWidth; i++) {
                region.setRGB(i, j, pixels.getPixel((int) u + i, (int) v + j));
            }
        }
        g.drawImage(region, x, y, width, height, null);
    }
}
