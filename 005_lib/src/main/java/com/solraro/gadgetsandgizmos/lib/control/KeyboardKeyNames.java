/*
 * Converts Minecraft key translation keys into compact ids and display names. shortId lowercases
 * and uses underscores. plainName tries a fixed table first, then uppercases single characters and
 * function keys, then capitalizes each word.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Locale;
import java.util.Map;

/** Short ids and readable names for keyboard translation keys. */
public final class KeyboardKeyNames {
    private static final String PREFIX = "key.keyboard.";
    /**
     * Map keys are translation keys with the prefix removed, in the case Minecraft writes them.
     * Both win and super map to SUPER.
     */
    private static final Map<String,String> NAMES = Map.ofEntries(
            Map.entry("left.control", "Left CTRL"), Map.entry("right.control", "Right CTRL"),
            Map.entry("left.shift", "Left SHIFT"), Map.entry("right.shift", "Right SHIFT"),
            Map.entry("left.alt", "Left ALT"), Map.entry("right.alt", "Right ALT"),
            Map.entry("left.win", "Left SUPER"), Map.entry("right.win", "Right SUPER"),
            Map.entry("left.super", "Left SUPER"), Map.entry("right.super", "Right SUPER"),
            Map.entry("apostrophe", "'"), Map.entry("comma", ","), Map.entry("minus", "-"),
            Map.entry("period", "."), Map.entry("slash", "/"), Map.entry("semicolon", ";"),
            Map.entry("equal", "="), Map.entry("left.bracket", "["), Map.entry("backslash", "\\"),
            Map.entry("right.bracket", "]"), Map.entry("grave.accent", "`"),
            Map.entry("page.up", "Page Up"), Map.entry("page.down", "Page Down"),
            Map.entry("caps.lock", "Caps Lock"), Map.entry("scroll.lock", "Scroll Lock"),
            Map.entry("num.lock", "Num Lock"), Map.entry("print.screen", "Print Screen"),
            Map.entry("keypad.add", "Keypad +"), Map.entry("keypad.subtract", "Keypad -"),
            Map.entry("keypad.multiply", "Keypad *"), Map.entry("keypad.divide", "Keypad /"),
            Map.entry("keypad.decimal", "Keypad ."), Map.entry("keypad.equal", "Keypad =")
    );
    private KeyboardKeyNames() {}

    /** Identifier without Minecraft's key namespace. */
    public static String shortId(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) return "unknown";
        String id = translationKey.toLowerCase(Locale.ROOT);
        // Keys without the prefix are kept whole, so key.mouse.left becomes key_mouse_left.
        if (id.startsWith(PREFIX)) id = id.substring(PREFIX.length());
        // Example: key.keyboard.left.control strips to left.control, then becomes left_control,
        // then left_ctrl. A key equal to the bare prefix strips to empty and returns unknown.
        return id.isEmpty() ? "unknown" : id
                .replace('.', '_')
                .replace("control", "ctrl");
    }

    public static String plainName(String translationKey) {
        if (translationKey == null || translationKey.isBlank()) return "Unknown";
        // Unlike shortId, this prefix check is case sensitive, and nothing is lowercased before
        // the table lookup.
        String id = translationKey.startsWith(PREFIX) ? translationKey.substring(PREFIX.length()) : translationKey;
        String named = NAMES.get(id);
        if (named != null) return named;
        // Example: key.keyboard.f5 gives F5, and key.keyboard.a gives A.
        if (id.length() == 1 || id.matches("f[0-9]+")) return id.toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        // Example: key.keyboard.keypad.enter gives Keypad Enter. Only first letters change, and
        // empty pieces from doubled separators are skipped.
        for (String word : id.split("[._]")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
