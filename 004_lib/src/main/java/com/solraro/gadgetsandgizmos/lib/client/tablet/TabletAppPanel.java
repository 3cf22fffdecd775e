/*
 * Immediate-mode buttons and text inputs for painted tablet apps. Each frame the renderer calls
 * begin() and then declares its widgets while drawing them; click() tests the widgets declared in
 * the last frame (in canvas units, like the context passed to begin), so only what is visible can
 * be clicked. Input values live on under their keys across frames; one input at a time has focus
 * and receives keyPressed/charTyped.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class TabletAppPanel {
    /** Longest text an input keeps; typing past it is ignored. */
    public static final int MAX_INPUT_LENGTH = 256;
    private static final int TEXT = 0xFFECECEC;
    private static final int MUTED = 0xFF8A8A8A;

    private record Button(TabletLayout.Rect area, boolean enabled, Runnable action) {}

    private final List<Button> buttons = new ArrayList<>();
    private final Map<String, TabletLayout.Rect> inputs = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private TabletAppClientContext ctx;
    private String focused;

    /**
     * Starts a frame: forgets last frame's widgets. With reset true the input values and the focus
     * are cleared as well.
     */
    public void begin(TabletAppClientContext ctx, boolean reset) {
        this.ctx = ctx;
        buttons.clear();
        inputs.clear();
        if (reset) {
            values.clear();
            focused = null;
        }
    }

    public void paintedButton(TabletAppClientContext ctx, GuiNineSlice texture, int x, int y, int width, int height,
                              String label, boolean enabled, Runnable action) {
        texture.draw(ctx.graphics(), x, y, width, height);
        button(ctx, x, y, width, height, label, enabled, action);
    }

    public void paintedButton(TabletAppClientContext ctx, GuiTextureRegion texture, int x, int y, int width, int height,
                              String label, boolean enabled, Runnable action) {
        texture.draw(ctx.graphics(), x, y, width, height);
        button(ctx, x, y, width, height, label, enabled, action);
    }

    private void button(TabletAppClientContext ctx, int x, int y, int width, int height, String label, boolean enabled, Runnable action) {
        TabletLayout.Rect area = new TabletLayout.Rect(x, y, width, height);
        if (enabled && area.contains(ctx.mouseX(), ctx.mouseY())) {
            ctx.graphics().fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x22FFFFFF);
        }
        if (label != null && !label.isEmpty()) {
            GuiControlPreviews.drawFittedText(ctx.graphics(), ctx.font(), Component.literal(label), x + 2, y + 1,
                width - 4, height - 2, 0.75F, enabled ? TEXT : MUTED, true);
        }
        buttons.add(new Button(area, enabled, action));
    }

    /**
     * Declares a one-line text input under key and draws its text, or the placeholder while it is
     * empty and unfocused, with a caret at the end while focused.
     */
    public void paintedInput(TabletAppClientContext ctx, String key, int x, int y, int width, int height, String placeholder) {
        TabletLayout.Rect area = new TabletLayout.Rect(x, y, width, height);
        inputs.put(key, area);
        String value = value(key);
        boolean focus = key.equals(focused);
        String shown = value.isEmpty() && !focus ? placeholder : value + (focus && blink() ? "_" : "");
        if (shown != null && !shown.isEmpty()) {
            GuiControlPreviews.drawFittedText(ctx.graphics(), ctx.font(), Component.literal(shown), x + 3, y + 1,
                width - 6, height - 2, 0.8F, value.isEmpty() && !focus ? MUTED : TEXT, false);
        }
    }

    private static boolean blink() {
        return System.currentTimeMillis() / 500L % 2L == 0L;
    }

    public String value(String key) {
        return values.getOrDefault(key, "");
    }

    public void setValue(String key, String value) {
        String text = value == null ? "" : value;
        values.put(key, text.length() > MAX_INPUT_LENGTH ? text.substring(0, MAX_INPUT_LENGTH) : text);
    }

    public String focused() {
        return focused;
    }

    public void clearFocus() {
        focused = null;
    }

    /**
     * Tests last frame's widgets at (x, y): an enabled button runs its action, an input takes the
     * focus; both use the click. Disabled buttons swallow the click without acting. A click
     * elsewhere drops the focus and is not used. Only the left button, or the right one on a
     * projected tablet, presses widgets.
     */
    public boolean click(double x, double y, int button) {
        boolean projected = ctx != null && ctx.ui().projected();
        if (button != 0 && (button != 1 || !projected)) {
            return false;
        }
        for (Button candidate : List.copyOf(buttons)) {
            if (candidate.area().contains(x, y)) {
                focused = null;
                if (candidate.enabled() && candidate.action() != null) {
                    candidate.action().run();
                }
                return true;
            }
        }
        for (Map.Entry<String, TabletLayout.Rect> input : inputs.entrySet()) {
            if (input.getValue().contains(x, y)) {
                focused = input.getKey();
                return true;
            }
        }
        focused = null;
        return false;
    }

    /** Backspace removes the last character, escape and enter drop the focus; other keys are not used. */
    public boolean keyPressed(int key, int modifiers) {
        if (focused == null) {
            return false;
        }
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                String value = value(focused);
                if (!value.isEmpty()) {
                    setValue(focused, value.substring(0, value.length() - 1));
                }
            }
            case GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> focused = null;
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Appends a printable character to the focused input. */
    public boolean charTyped(char character) {
        if (focused == null || character < ' ' || character == 127) {
            return false;
        }
        String value = value(focused);
        if (value.length() < MAX_INPUT_LENGTH) {
            setValue(focused, value + character);
        }
        return true;
    }
}
