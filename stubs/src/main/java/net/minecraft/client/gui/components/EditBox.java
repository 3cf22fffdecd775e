// Stand-in for Minecraft client: a one-line text field, written from this project's calls; not the real API.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private boolean textShadow = true;
    private Component hint;
    private java.util.function.Consumer<String> responder;
    private java.util.function.Predicate<String> filter = text -> true;
    private int cursor;
    private int highlight;

    /** Sets the text, cut to the maximum length, if the filter accepts it; the responder hears of a change. */
    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        String old = value;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = highlight = value.length();
        // Minecraft calls the responder on every accepted setValue, even for unchanged text; this
        // stub calls it only on a change.
        if (responder != null && !old.equals(value)) {
            responder.accept(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextShadow(boolean shadow) {
        textShadow = shadow;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(java.util.function.Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(java.util.function.Predicate<String> filter) {
        this.filter = filter;
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
        highlight = cursor;
    }

    public void setHighlightPos(int position) {
        highlight = Math.max(0, Math.min(value.length(), position));
    }

    /** Replaces the selection with the text at the cursor (cut to the maximum length). */
    public void insertText(String text) {
        int start = Math.min(cursor, highlight), end = Math.max(cursor, highlight);
        String next = value.substring(0, start) + text + value.substring(end);
        // Minecraft cuts the inserted text to the room left; this stub rejects an insertion that
        // would pass the maximum length.
        if (next.length() > maxLength || !filter.test(next)) {
            return;
        }
        String old = value;
        value = next;
        cursor = highlight = start + text.length();
        if (responder != null && !old.equals(value)) {
            responder.accept(value);
        }
    }

    /** Typing inserts while focused and editable. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !editable || codePoint < ' ' || codePoint == 127) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    /** Backspace, delete, left, right, home and end while focused. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) {
            return false;
        }
        // Minecraft also handles Ctrl shortcuts such as copy and paste, and Shift selection; this
        // stub has none.
        switch (keyCode) {
            case 259 -> {
                if (editable && cursor == highlight && cursor > 0) highlight = cursor - 1;
                if (editable) insertText("");
            }
            case 261 -> {
                if (editable && cursor == highlight && cursor < value.length()) highlight = cursor + 1;
                if (editable) insertText("");
            }
            case 263 -> setCursorPosition(cursor - 1);
            case 262 -> setCursorPosition(cursor + 1);
            case 268 -> setCursorPosition(0);
            case 269 -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    public String getValue() {
        return value;
    }

    /** Sets the maximum length; longer text is cut. */
    public void setMaxLength(int length) {
        maxLength = length;
        // Minecraft tells the responder after this cut; this stub does not.
        if (value.length() > length) {
            value = value.substring(0, length);
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
