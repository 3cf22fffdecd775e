/*
 * Keys and modifiers for the keys_pressed tutorial requirement and the "key" setup action. A
 * requirement names its modifiers in the target ("" for none, or names such as "ctrl", "shift",
 * "alt", "super" joined by "+") and its key in the value (a GLFW key code, or the code
 * mouseButtonCode gives a mouse button). Modifier masks use the GLFW bits: shift 1, control 2,
 * alt 4, super 8; the lock bits (16, 32) are ignored when matching, every other bit must match
 * exactly. While withModifiers runs, modifierOverride reports its mask, which the modifier mixin
 * on Screen answers hasShiftDown/hasControlDown/hasAltDown from.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** Key chords, modifier overrides and the per-step press tracker of guided tutorials. */
public final class TutorialKeys {
    public static final int SHIFT = GLFW.GLFW_MOD_SHIFT;
    public static final int CONTROL = GLFW.GLFW_MOD_CONTROL;
    public static final int ALT = GLFW.GLFW_MOD_ALT;
    public static final int SUPER = GLFW.GLFW_MOD_SUPER;
    /** The bits compared when matching; caps and num lock are left out. */
    private static final int MODIFIERS = SHIFT | CONTROL | ALT | SUPER;
    /** Mouse buttons get codes below every GLFW key code (which start at -1 for unknown). */
    private static final int MOUSE_BASE = -100;
    private static final Map<String, Integer> MODIFIER_NAMES = new LinkedHashMap<>();
    private static final ThreadLocal<Integer> OVERRIDE = new ThreadLocal<>();

    static {
        MODIFIER_NAMES.put("ctrl", CONTROL);
        MODIFIER_NAMES.put("shift", SHIFT);
        MODIFIER_NAMES.put("alt", ALT);
        MODIFIER_NAMES.put("super", SUPER);
    }

    private TutorialKeys() {}

    /** The code a mouse button is tracked under: 0 (left) is -100, 1 (right) -101, 2 (middle) -102. */
    public static int mouseButtonCode(int button) {
        return MOUSE_BASE - button;
    }

    /** The modifier mask forced by withModifiers on this thread, or null when the real keyboard answers. */
    public static Integer modifierOverride() {
        return OVERRIDE.get();
    }

    /** Runs the action with Screen's modifier checks answering from the mask; the previous override comes back after. */
    public static void withModifiers(int modifiers, Runnable action) {
        Integer previous = OVERRIDE.get();
        OVERRIDE.set(modifiers);
        try {
            action.run();
        } finally {
            OVERRIDE.set(previous);
        }
    }

    /** The modifiers held now, as Screen reports them (so an override applies). */
    public static int currentModifiers() {
        Integer forced = modifierOverride();
        if (forced != null) return forced;
        return (Screen.hasShiftDown() ? SHIFT : 0) | (Screen.hasControlDown() ? CONTROL : 0) | (Screen.hasAltDown() ? ALT : 0);
    }

    /**
     * Parses a requirement's modifier target: blank or "none" is no modifier; names are joined by
     * "+" (case and spaces ignored). An unknown name gives -1, which matches nothing.
     */
    public static int parseModifiers(String target) {
        if (target == null || target.isBlank() || target.trim().equalsIgnoreCase("none")) return 0;
        int mask = 0;
        for (String part : target.toLowerCase(Locale.ROOT).split("\\+")) {
            Integer bit = MODIFIER_NAMES.get(part.trim().equals("control") ? "ctrl" : part.trim());
            if (bit == null) return -1;
            mask |= bit;
        }
        return mask;
    }

    /** Parses a requirement's key value (a number); anything else gives null. */
    public static Integer parseKey(String value) {
        if (value == null) return null;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException err) {
            return null;
        }
    }

    /** Whether a press of key with the modifiers satisfies the requirement target (modifiers) and value (key). */
    public static boolean matches(int key, int modifiers, String target, String value) {
        Integer wanted = parseKey(value);
        int mask = parseModifiers(target);
        return wanted != null && wanted == key && mask >= 0 && (modifiers & MODIFIERS) == mask;
    }

    /** The modifier choices offered for a keys_pressed target. */
    public static List<TutorialChoice> modifierChoices() {
        List<TutorialChoice> res = new ArrayList<>();
        res.add(new TutorialChoice("", "None"));
        res.add(new TutorialChoice("ctrl", "Ctrl"));
        res.add(new TutorialChoice("shift", "Shift"));
        res.add(new TutorialChoice("alt", "Alt"));
        res.add(new TutorialChoice("super", "Super"));
        res.add(new TutorialChoice("ctrl+shift", "Ctrl + Shift"));
        res.add(new TutorialChoice("ctrl+alt", "Ctrl + Alt"));
        res.add(new TutorialChoice("shift+alt", "Shift + Alt"));
        return res;
    }

    /** The key choices offered for a keys_pressed value: mouse buttons, then keyboard keys. */
    public static List<TutorialChoice> keyChoices() {
        List<TutorialChoice> res = new ArrayList<>();
        res.add(new TutorialChoice(String.valueOf(mouseButtonCode(0)), "Left click"));
        res.add(new TutorialChoice(String.valueOf(mouseButtonCode(1)), "Right click"));
        res.add(new TutorialChoice(String.valueOf(mouseButtonCode(2)), "Middle click"));
        for (char ch = 'A'; ch <= 'Z'; ch++) res.add(new TutorialChoice(String.valueOf((int) ch), String.valueOf(ch)));
        for (char ch = '0'; ch <= '9'; ch++) res.add(new TutorialChoice(String.valueOf((int) ch), String.valueOf(ch)));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_SPACE), "Space"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_ENTER), "Enter"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_ESCAPE), "Escape"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_TAB), "Tab"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_BACKSPACE), "Backspace"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_DELETE), "Delete"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_UP), "Up"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_DOWN), "Down"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_LEFT), "Left"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_RIGHT), "Right"));
        for (int idx = 1; idx <= 12; idx++) res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_F1 + idx - 1), "F" + idx));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_LEFT_SHIFT), "Left Shift"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_LEFT_CONTROL), "Left Ctrl"));
        res.add(new TutorialChoice(String.valueOf(GLFW.GLFW_KEY_LEFT_ALT), "Left Alt"));
        return res;
    }

    /**
     * A key with the modifiers of its press. modifiers() gives the set reported when the key is
     * released: releasing a modifier key drops that modifier's own bit, as GLFW reports it.
     */
    public record Chord(int key, int pressModifiers) {
        public int modifiers() {
            return switch (key) {
                case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> pressModifiers & ~SHIFT;
                case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> pressModifiers & ~CONTROL;
                case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> pressModifiers & ~ALT;
                case GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER -> pressModifiers & ~SUPER;
                default -> pressModifiers;
            };
        }
    }

    /**
     * Counts the player's presses of the current step. A press counts only when it is accepted and
     * its key is not still held from an earlier step (it must be released and pressed again).
     */
    public static final class Tracker {
        private final List<Chord> pressed = new ArrayList<>();
        private final Set<Integer> held = new HashSet<>();
        private final Set<Integer> stale = new HashSet<>();

        public void press(int key, int modifiers, boolean counted) {
            held.add(key);
            if (counted && !stale.contains(key)) pressed.add(new Chord(key, modifiers));
        }

        public void release(int key) {
            held.remove(key);
            stale.remove(key);
        }

        /** Starts a new step: earlier presses no longer count, and keys held now count only after a new press. */
        public void nextStep() {
            pressed.clear();
            stale.clear();
            stale.addAll(held);
        }

        public boolean matches(String target, String value) {
            return pressed.stream().anyMatch(chord -> TutorialKeys.matches(chord.key(), chord.modifiers(), target, value));
        }
    }
}
