/*
 * Adds hex colour support to ComputerCraft terminal Lua methods. wrap() puts a wrapper around the
 * colour getters, setters and blit handlers that first tries call(), falling back to the original
 * method when call() returns null. call() reads or writes a TerminalColors overlay, which colors()
 * obtains by casting the Terminal to ComputerCraftTerminalAccess. blit() writes native palette
 * digits and paints overlay cells, and snapshot() merges a native capture with the overlay rows.
 * All terminal work holds the terminal's own monitor.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptHexColors;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;
import com.solraro.gadgetsandgizmos.lib.script.TerminalColors;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.core.apis.TermMethods;
import dan200.computercraft.core.methods.LuaMethod;
import dan200.computercraft.core.methods.PeripheralMethod;
import dan200.computercraft.core.terminal.Terminal;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ComputerCraftTerminalColors {private ComputerCraftTerminalColors() {
}

    /**
     * Fails with ClassCastException when the terminal does not implement
     * ComputerCraftTerminalAccess.
     */
    public static TerminalColors colors(Terminal term) {return ((ComputerCraftTerminalAccess) term).terminalColors();}

    /**
     * Other names, and method objects of neither kind, are returned unchanged.
     */
    public static Object wrap(String name, Object method) {
        return switch (name) {
            case "setTextColor", "setTextColour", "setBackgroundColor", "setBackgroundColour", "getTextColor", "getTextColour", "getBackgroundColor", "getBackgroundColour", "blit" -> {
                if (method instanceof LuaMethod original) yield (LuaMethod) (target, ctx, args) -> {
                    var res = call((TermMethods) target, name, args);
                    return res == null ? original.apply(target, ctx, args) : res;
                };
                if (method instanceof PeripheralMethod original) yield (PeripheralMethod) (target, ctx, computer, args) -> {
                    var res = call((TermMethods) target, name, args);
                    return res == null ? original.apply(target, ctx, computer, args) : res;
                };
                yield method;
            }
            default -> method;
        };
    }

    /**
     * Returns null to hand the call to the native method, or a result once the hex overlay has
     * handled it.
     */
    private static MethodResult call(TermMethods target, String name, IArguments args) throws LuaException {
        var term = target.getTerminal();
        synchronized (term) {
            var colors = colors(term);
            var background = name.contains("Background");
            if (name.startsWith("get")) {
                var value = background ? colors.background() : colors.foreground();
                // -1 means no overlay colour is set, so the native getter answers instead.
                return value == -1 ? null : MethodResult.of(ScriptHexColors.format((int) value));
            }
            if (name.equals("blit")) {
                // When both colour arguments are plain strings without "#" and no hex planes are
                // given, this is an ordinary blit and the native method handles it.
                if (args.count() < 5 && args.get(1) instanceof String front && !front.startsWith("#") && args.get(2) instanceof String back && !back.startsWith("#")) return null;
                blit(term, args);
                return MethodResult.of();
            }
            // Non-string arguments, such as numeric colours, go to the native setter.
            if (!(args.get(0) instanceof String text)) return null;
            var value = parse(text);
            if (background) {
                // The native colour is reset to a fixed index while the overlay holds the real hex
                // value.
                term.setBackgroundColour(15);
                colors.background(value);
            } else {
                term.setTextColour(0);
                colors.foreground(value);
            }
            // Marks the terminal as changed after its colour state was updated.
            term.setChanged();
            return MethodResult.of();
        }
    }

    /**
     * The unsigned conversion keeps every parsed colour non-negative, so -1 stays reserved for "no
     * overlay colour".
     */
    private static long parse(String text) throws LuaException {
        try {return Integer.toUnsignedLong(ScriptHexColors.parse(text));} catch (IllegalArgumentException err) {throw new LuaException(err.getMessage());}
    }

    /**
     * Builds native digit strings and per-cell overlay inks from the colour arguments, with
     * optional hex planes in arguments 3 and 4. It blits at the cursor, paints the overlay cell by
     * cell from the old cursor, and moves the cursor past the text.
     */
    public static void blit(Terminal term, IArguments args) throws LuaException {
        var text = args.getBytes(0);
        var count = text.remaining();
        // The text length is limited before per-cell arrays are allocated.
        if (count > 32768) throw new LuaException("Expected bounded text");
        var front = args.get(1);
        var back = args.get(2);
        var fronts = inks(front, count);
        var backs = inks(back, count);
        var fg = indices(front, count);
        var bg = indices(back, count);
        // Optional hex planes replace the inks taken from the colour arguments.
        if (args.count() >= 5) {
            fronts = plane(args.getString(3), count);
            backs = plane(args.getString(4), count);
        }
        synchronized (term) {
            var x = term.getCursorX();
            var y = term.getCursorY();
            term.blit(text, ByteBuffer.wrap(fg.getBytes(StandardCharsets.US_ASCII)), ByteBuffer.wrap(bg.getBytes(StandardCharsets.US_ASCII)));
            var colors = colors(term);
            for (var index = 0; index < count; index++) colors.paint(x + index, y, 1, fronts[index], backs[index]);
            // Computed in long and clamped, so a cursor at Integer.MAX_VALUE - 1 with 5 cells
            // lands on Integer.MAX_VALUE instead of overflowing.
            term.setCursorPos((int) Math.min(Integer.MAX_VALUE, (long) x + count), y);
            term.setChanged();
        }
    }

    /**
     * A plain string must be lowercase hex digits with exactly one per cell. Otherwise each cell
     * comes from a single value or a Lua table: numbers become their palette digit, and "#"
     * strings get the placeholder '0' because the overlay carries their colour.
     */
    private static String indices(Object value, int count) throws LuaException {
        if (value instanceof String text && !text.startsWith("#")) {
            if (text.length() != count || !text.matches("[0-9a-f]*")) throw new LuaException("Invalid blit data");
            return text;
        }
        var out = new StringBuilder(count);
        for (var index = 0; index < count; index++) {
            // Lua tables arrive with double keys, so cell 1 is looked up as 1.0.
            var ink = value instanceof Map<?, ?> map ? map.get((double) (index + 1)) : value;
            if (ink instanceof Number number) out.append(Character.forDigit(TermMethods.parseColour(number.intValue()), 16));
            else if (ink instanceof String text && text.startsWith("#")) out.append('0');
            else throw new LuaException("Expected a color");
        }
        return out.toString();
    }

    /**
     * A table must have exactly one entry per cell; cells without a "#" colour get -1, so their
     * native colour shows.
     */
    private static long[] inks(Object value, int count) throws LuaException {
        if (value instanceof Map<?, ?> map && map.size() != count) throw new LuaException("Arguments must be the same length");
        var out = new long[count];
        for (var index = 0; index < count; index++) {
            var ink = value instanceof Map<?, ?> map ? map.get((double) (index + 1)) : value;
            if (ink == null) throw new LuaException("Arguments must be the same length");
            out[index] = ink instanceof String text && text.startsWith("#") ? parse(text) : -1;
        }
        return out;
    }

    private static long[] plane(String text, int count) throws LuaException {
        // Each cell takes exactly 8 hex characters, so 2 cells need a 16-character string.
        if (text.length() != count * 8) throw new LuaException("Invalid hex blit width");
        var out = new long[count];
        for (var index = 0; index < count; index++) {
            var cell = text.substring(index * 8, index * 8 + 8);
            // A cell of eight dashes is left without an overlay colour.
            out[index] = cell.equals("--------") ? -1 : parse("#" + cell);
        }
        return out;
    }

    public static ScriptTerminal snapshot(Terminal term) {
        // Holding the lock keeps the native capture and the overlay rows consistent with each
        // other.
        synchronized (term) {
            var base = ScriptTerminal.capture(new ScriptTerminal.Access() {
                @Override public int width() {return term.getWidth();}
                @Override public int height() {return term.getHeight();}
                @Override public String text(int y) {return term.getLine(y).toString();}
                @Override public String foreground(int y) {return term.getTextColourLine(y).toString();}
                @Override public String background(int y) {return term.getBackgroundColourLine(y).toString();}
                @Override public int color(int index) {return term.getPalette().getRenderColours(15 - index);}
                @Override public int cursorX() {return term.getCursorX();}
                @Override public int cursorY() {return term.getCursorY();}
                @Override public boolean blink() {return term.getCursorBlink();}
                @Override public int cursorColor() {return term.getTextColour();}
            });
            var colors = colors(term);
            return new ScriptTerminal(
                base.width(),
                base.height(),
                base.text(),
                base.foreground(),
                base.background(),
                base.palette(),
                base.cursorX(),
                base.cursorY(),
                base.blink(),
                base.cursorColor(),
                colors.rows(true),
                colors.rows(false),
                colors.foreground() == -1 ? "" : TerminalColors.hex(colors.foreground())
            );
        }
    }
}
