/*
 * One pointer, keyboard or clipboard input sent to a script terminal. Pointer inputs carry a
 * position in terminal cells (fractional, from the top-left corner at 0,0) and a button or scroll
 * direction; keyboard inputs carry a key code or character; paste carries its text. event and
 * arguments give the ComputerCraft-style event a script receives.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.Objects;

public record ScriptInput(String action, double x, double y, int value, String text) {
    public ScriptInput {
        Objects.requireNonNull(action, "action");
        text = text == null ? "" : text;
    }

    public ScriptInput(String action, double x, double y, int value) {
        this(action, x, y, value, "");
    }

    /** The script event name of the input. */
    public String event() {
        return switch (action) {
            case "click" -> "mouse_click";
            case "drag" -> "mouse_drag";
            case "release" -> "mouse_up";
            case "scroll" -> "mouse_scroll";
            case "key", "key_up", "char", "paste" -> action;
            default -> throw new IllegalArgumentException("Unknown script input: " + action);
        };
    }

    /**
     * The event arguments for a terminal of the given size: pointer inputs give the button (or
     * scroll direction) and the 1-based cell column and row, clamped to the terminal; key gives
     * the key code and false (not a repeat), key_up the key code, char the character and paste
     * the text.
     */
    public Object[] arguments(int width, int height) {
        return switch (action) {
            case "click", "drag", "release", "scroll" -> new Object[] {
                    value,
                    Math.clamp((long) Math.floor(x) + 1, 1, Math.max(1, width)),
                    Math.clamp((long) Math.floor(y) + 1, 1, Math.max(1, height))};
            case "key" -> new Object[] {value, false};
            case "key_up" -> new Object[] {value};
            case "char" -> new Object[] {String.valueOf((char) value)};
            case "paste" -> new Object[] {text};
            default -> throw new IllegalArgumentException("Unknown script input: " + action);
        };
    }

    /**
     * Maps a point inside an area of areaWidth by areaHeight pixels onto a terminal of columns by
     * rows cells; null when the point lies outside the area or the area is empty.
     */
    public static double[] point(double x, double y, double areaWidth, double areaHeight, int columns, int rows) {
        if (areaWidth <= 0 || areaHeight <= 0 || x < 0 || y < 0 || x >= areaWidth || y >= areaHeight) return null;
        return new double[] {x * columns / areaWidth, y * rows / areaHeight};
    }
}
