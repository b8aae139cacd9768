// Stand-in for Minecraft's EditBox (host not served): a one-line text field with a cursor; only what the mod calls and typing into it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field that changes with typed characters and cursor keys while it is visible and
 * focused. Unlike Minecraft's field, it has no text filter, change responder or editable flag.
 */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Chat-allowed characters only: no control characters, DEL or the section sign.
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        if (value.length() < maxLength) {
            value = value.substring(0, cursor) + codePoint + value.substring(cursor);
            cursor++;
        }
        return true;
    }

    /**
     * Selection, word jumps and clipboard keys return false here, though Minecraft's field handles
     * them.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
            }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike Minecraft's field, no border, background, cursor or scrolling is drawn.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int inset = bordered ? 4 : 0;
        graphics.drawString(font, value, x + inset, y + (bordered ? (height - 8) / 2 : 0), 0xFFE0E0E0, true);
    }
}
