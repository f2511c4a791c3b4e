// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field; a new value goes to the responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /**
     * This stub has no filter or cursor; the game's setValue first tests the text against the
     * box's filter and then moves the cursor to the end.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(x, y, x + width, y + height, 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        boolean empty = value.isEmpty() && hint != null;
        g.enableScissor(x + 2, y, x + width - 2, y + height);
        g.drawString(font, empty ? hint.getString() : value, x + 4, y + (height - 7) / 2, empty ? 0xFF707070 : 0xFFE0E0E0);
        g.disableScissor();
    }
}
