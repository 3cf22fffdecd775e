/*
 * Turns mouse and keyboard input on a screen rectangle into ScriptInput events for a consumer,
 * mapping pointer positions into terminal cells through ScriptInput.point and drawing the terminal
 * with TerminalPreview. A click inside the area gives focus and starts a press; drags and the
 * release reuse that button and the last point seen inside the area. Keys are forwarded only while
 * focused, and every key sent down is remembered so blur(), run on Escape, on replacing the
 * consumer or on removing the terminal, can send matching key_up events and a release, leaving the
 * script with no held keys or buttons.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.script.ScriptInput;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** Mouse, keyboard and clipboard bridge for a live script's terminal. */
public final class ScriptTerminalView {
    /**
     * Keys sent down and not yet released, kept in press order so blur releases them in that
     * order.
     */
    private final Set<Integer> keys = new LinkedHashSet<>();
    private ScriptTerminal terminal;
    private Consumer<ScriptInput> input;
    private int x, y, width, height;
    /**
     * -1 means no press in progress.
     */
    private int button = -1;
    private double pointerX, pointerY;
    private boolean focused;

    public void input(Consumer<ScriptInput> input) {
        // Blurring first sends the pending releases to the old consumer, not the new one.
        blur();
        this.input = input;
    }
    public void terminal(ScriptTerminal terminal) {
        // Only a null terminal blurs; swapping in another terminal keeps focus.
        if (terminal == null) blur();
        this.terminal = terminal;
    }
    public void bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; }

    public boolean focused() { return focused; }
    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void render(GuiGraphics graphics) {
        if (terminal != null && width > 0 && height > 0)
            TerminalPreview.render(graphics, terminal, x, y, width, height);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int mouse) {
        double[] point = point(mouseX, mouseY);
        // Clicks outside the area, without a terminal, or with buttons other than 0 to 2 are not
        // consumed.
        if (input == null || point == null || mouse < 0 || mouse > 2) return false;
        focused = true;
        button = mouse;
        pointerX = point[0];
        pointerY = point[1];
        input.accept(new ScriptInput("click", pointerX, pointerY, mouse));
        return true;
    }
    public boolean mouseDragged(double mouseX, double mouseY) {
        // A drag stays consumed even when the pointer leaves the area; outside points just keep
        // the last inside position, which the release then reports.
        if (button < 0 || input == null) return false;
        double[] point = point(mouseX, mouseY);
        if (point != null) {
            pointerX = point[0];
            pointerY = point[1];
            input.accept(new ScriptInput("drag", pointerX, pointerY, button));
        }
        return true;
    }
    public void mouseReleased() {
        if (button >= 0 && input != null) input.accept(new ScriptInput("release", pointerX, pointerY, button));
        button = -1;
    }
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        double[] point = point(mouseX, mouseY);
        if (point == null || input == null || amount == 0) return false;
        // Wheel up is sent as -1, wheel down as +1.
        input.accept(new ScriptInput("scroll", point[0], point[1], amount > 0 ? -1 : 1));
        return true;
    }

    public boolean keyPressed(int key) {
        if (!focused || input == null) return false;
        // Escape drops focus instead of reaching the script.
        if (key == GLFW.GLFW_KEY_ESCAPE) { blur(); return true; }
        // Codes outside 0..512 are swallowed without being forwarded.
        if (key < 0 || key > 512) return true;
        // Ctrl+V sends the clipboard, cut to at most 16384 characters, as one
        // paste event instead of a key press.
        if (key == GLFW.GLFW_KEY_V && Screen.hasControlDown()) {
            String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
            input.accept(new ScriptInput("paste", 0, 0, 0, clip.substring(0, Math.min(16384, clip.length()))));
        } else {
            keys.add(key);
            input.accept(new ScriptInput("key", 0, 0, key));
        }
        return true;
    }
    public boolean keyReleased(int key) {
        if (!focused || input == null) return false;
        // key_up goes out only for keys this view sent down, so releases of keys pressed before
        // focus are swallowed.
        if (keys.remove(key)) input.accept(new ScriptInput("key_up", 0, 0, key));
        return true;
    }
    public boolean charTyped(char character) {
        if (!focused || input == null) return false;
        // Only characters 32 to 255 are forwarded; others are still consumed.
        if (character >= 32 && character <= 255)
            input.accept(new ScriptInput("char", 0, 0, character));
        return true;
    }
    public void blur() {
        mouseReleased();
        if (input != null) for (int key : keys) input.accept(new ScriptInput("key_up", 0, 0, key));
        keys.clear();
        focused = false;
    }

    private double[] point(double mouseX, double mouseY) {
        if (terminal == null || !contains(mouseX, mouseY)) return null;
        // Offsets are relative to the area's top-left corner.
        return ScriptInput.point(mouseX - x, mouseY - y, width, height, terminal.width(), terminal.height());
    }
}
