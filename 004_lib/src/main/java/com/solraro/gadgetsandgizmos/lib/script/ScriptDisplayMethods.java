/*
 * Binds a monitor-style method set onto a ScriptMethods binder. Cursor position, colours, blink
 * and text scale are kept as per-instance state that the getters report back. Drawing calls return
 * no values and the reported size is always 51 by 19. number guards every numeric argument, and
 * color allows only single-bit colour values from 1 to 1 << 15.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.List;

/**
 * CC-compatible monitor surface with fixed dimensions.
 */
public final class ScriptDisplayMethods {
    private int x = 1;
    private int y = 1;
    private int foreground = 1;
    /**
     * The defaults are the lowest and highest colour bits, which are PALETTE entries 0 and 15.
     */
    private int background = 1 << 15;
    private boolean blink;
    private double scale = 1;

    /**
     * Binds the monitor method set.
     *
     * @param methods method binder to populate
     */
    public void bind(ScriptMethods methods) {
        // These accept any arguments, draw nothing and return no values.
        for (var method : List.of("write", "blit", "blitHex", "clear", "clearLine", "scroll")) methods.bind(method, args -> new Object[0]);
        methods.bind("getSize", args -> new Object[]{51, 19});
        methods.bind("getCursorPos", args -> new Object[]{x, y});
        // Coordinates are truncated with intValue and are not range-checked, so 2.7 becomes column
        // 2.
        methods.bind("setCursorPos", args -> { x = number(args, 0).intValue(); y = number(args, 1).intValue(); return new Object[0]; });
        methods.bind("getCursorBlink", args -> new Object[]{blink});
        methods.bind("setCursorBlink", args -> {
            // Only a real Boolean is accepted: nil or a number raises an error.
            if (args.isEmpty() || !(args.getFirst() instanceof Boolean val)) throw new ScriptException("Expected a boolean");
            blink = val;
            return new Object[0];
        });
        // Both spellings share the same behaviour and the same stored value.
        for (var method : List.of("getTextColor", "getTextColour")) methods.bind(method, args -> new Object[]{foreground});
        for (var method : List.of("setTextColor", "setTextColour")) methods.bind(method, args -> { foreground = color(args); return new Object[0]; });
        for (var method : List.of("getBackgroundColor", "getBackgroundColour")) methods.bind(method, args -> new Object[]{background});
        for (var method : List.of("setBackgroundColor", "setBackgroundColour")) methods.bind(method, args -> { background = color(args); return new Object[0]; });
        for (var method : List.of("isColor", "isColour")) methods.bind(method, args -> new Object[]{true});
        for (var method : List.of("getPaletteColor", "getPaletteColour")) methods.bind(method, args -> {
            // Converts the colour bit to a palette index through trailing zeros, so 1 << 4 = 16
            // gives index 4. Each 8-bit channel is then divided by 255 to give three values from 0
            // to 1.
            int argb = PALETTE[Integer.numberOfTrailingZeros(color(args))];
            return new Object[]{(argb >> 16 & 0xFF) / 255.0, (argb >> 8 & 0xFF) / 255.0, (argb & 0xFF) / 255.0};
        });
        // Accepted and ignored, so getPaletteColor keeps reporting the fixed PALETTE values.
        for (var method : List.of("setPaletteColor", "setPaletteColour")) methods.bind(method, args -> new Object[0]);
        methods.bind("getTextScale", args -> new Object[]{scale});
        // Any finite number is stored, with no range check.
        methods.bind("setTextScale", args -> { scale = number(args, 0).doubleValue(); return new Object[0]; });
    }

    private static Number number(List<Object> args, int idx) {
        // Rejects a missing argument, a non-number, NaN and infinities.
        if (idx >= args.size() || !(args.get(idx) instanceof Number num) || !Double.isFinite(num.doubleValue())) throw new ScriptException("Expected a finite number");
        return num;
    }

    private static int color(List<Object> args) {
        int val = number(args, 0).intValue();
        // Exactly one bit must be set within 1 to 32768. So 3 (two bits) fails and 64 passes, and
        // 64.9 also passes after truncation.
        if (val < 1 || val > (1 << 15) || Integer.bitCount(val) != 1) throw new ScriptException("Invalid colour");
        return val;
    }

    /**
     * Sixteen entries indexed by colour bit position.
     */
    private static final int[] PALETTE = {0xF0F0F0, 0xF2B233, 0xE57FD8, 0x99B2F2, 0xDEDE6C, 0x7FCC19, 0xF2B2CC, 0x4C4C4C, 0x999999, 0x4C99B2, 0xB266E5, 0x3366CC, 0x7F664C, 0x57A64E, 0xCC4C4C, 0x111111};
}
