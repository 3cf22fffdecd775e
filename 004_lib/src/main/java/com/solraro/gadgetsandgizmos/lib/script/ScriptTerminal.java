/*
 * An immutable snapshot of a text terminal grid. Each row holds text plus foreground and
 * background strings with one hex digit per cell, and each digit indexes a 16-entry palette.
 * Cursor state is stored alongside, and per-cell 8-digit ARGB overrides are optional. The snapshot
 * moves between three forms: a live source read through Access, a GraphValue map, and an NBT
 * display frame. The compact constructor validates every path, so the colour lookups can index
 * rows and columns without further checks. The fromValue and fromDisplayFrame readers return null
 * where the constructor or parsing would throw.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * foregroundHex and backgroundHex are either empty or hold height rows of width*8 lowercase
 * characters, where each 8-character cell is a hex colour or "--------" to fall back to the
 * palette; cursorHex is empty or 8 hex digits.
 */
public record ScriptTerminal(
    int width, int height, List<String> text, List<String> foreground, List<String> background,
    List<Integer> palette, int cursorX, int cursorY, boolean blink, int cursorColor,
    List<String> foregroundHex, List<String> backgroundHex, String cursorHex
) {
    public static final String PORT = "__lua_terminal";

    /**
     * Palette-only form: all three hex components are empty, so hasHexColors is false and every
     * colour resolves through the palette.
     */
    public ScriptTerminal(
        int width, int height, List<String> text, List<String> foreground, List<String> background,
        List<Integer> palette, int cursorX, int cursorY, boolean blink, int cursorColor
    ) { this(width, height, text, foreground, background, palette, cursorX, cursorY, blink, cursorColor, List.of(), List.of(), ""); }

    public ScriptTerminal {
        // Copies avoid sharing mutable lists with the caller.
        ScriptTerminalSize.validate(width, height);
        text = List.copyOf(text);
        foreground = List.copyOf(foreground);
        background = List.copyOf(background);
        palette = List.copyOf(palette);
        if (text.size() != height || foreground.size() != height || background.size() != height || palette.size() != 16)
            throw new IllegalArgumentException("Invalid terminal rows");
        // colors accepts only 0-9 and a-f, so an uppercase digit in a foreground or background row
        // is rejected here; the hex rows, by contrast, are lowercased before they are checked.
        for (int index = 0; index < height; index++)
            if (text.get(index).length() != width || foreground.get(index).length() != width || background.get(index).length() != width
                || !colors(foreground.get(index)) || !colors(background.get(index))) throw new IllegalArgumentException("Invalid terminal row");
        // An out-of-range cursor colour is clamped rather than rejected, so 20 becomes 15 and -3
        // becomes 0, which keeps palette.get(cursorColor) in cursorArgb in bounds.
        cursorColor = Math.clamp(cursorColor, 0, 15);
        foregroundHex = hexRows(foregroundHex, width, height);
        backgroundHex = hexRows(backgroundHex, width, height);
        cursorHex = cursorHex == null ? "" : cursorHex;
        // Only the check uses the lowercased copy, and the stored string keeps its case;
        // Long.parseLong with radix 16 accepts either case later.
        if (!cursorHex.isEmpty() && (cursorHex.length() != 8 || !colors(cursorHex.toLowerCase(Locale.ROOT)))) throw new IllegalArgumentException("Invalid cursor color");
    }

    public GraphValue toValue() {
        // Map.of takes exactly these ten pairs, and its iteration order is unspecified, so only
        // the three hex keys have a fixed position (after the rest).
        LinkedHashMap<String, Object> data = new LinkedHashMap<>(Map.of("width", width, "height", height, "text", text, "foreground", foreground, "background", background,
            "palette", palette, "cursorX", cursorX, "cursorY", cursorY, "blink", blink, "cursorColor", cursorColor));
        // The hex keys are written only when an override exists; when they are absent, fromData
        // reads them back as empty lists through entries(null).
        if (hasHexColors()) {
            data.put("foregroundHex", foregroundHex);
            data.put("backgroundHex", backgroundHex);
            data.put("cursorHex", cursorHex);
        }
        return GraphValue.map(data);
    }

    public boolean hasHexColors() { return !foregroundHex.isEmpty() || !backgroundHex.isEmpty() || !cursorHex.isEmpty(); }

    public int foregroundArgb(int row, int column) { return argb(foregroundHex, foreground, row, column); }

    public int backgroundArgb(int row, int column) { return argb(backgroundHex, background, row, column); }

    /**
     * The palette colour is forced opaque by setting the alpha byte. The hex form is parsed as a
     * long and then narrowed, because values such as "ff112233" exceed Integer.MAX_VALUE and would
     * make Integer.parseInt throw.
     */
    public int cursorArgb() {
        return cursorHex.isEmpty() ? palette.get(cursorColor) | 0xff000000 : (int) Long.parseLong(cursorHex, 16);
    }

    private int argb(List<String> hex, List<String> indices, int row, int column) {
        // With no hex rows, every cell behaves like "--------". Otherwise, the cell's 8 characters
        // start at column*8.
        String value = hex.isEmpty() ? "--------" : hex.get(row).substring(column * 8, column * 8 + 8);
        // The fallback reads the cell's palette index digit; for example, 'e' in the index row
        // selects palette.get(14) with full alpha.
        return value.equals("--------")
            ? palette.get(Character.digit(indices.get(row).charAt(column), 16)) | 0xff000000
            : (int) Long.parseLong(value, 16);
    }

    /**
     * Null or empty input means no overrides. Otherwise there must be exactly height rows of
     * width*8 characters each (408 for width 51), and each cell must be dashes or lowercase hex
     * after the lowercasing on the next line.
     */
    private static List<String> hexRows(List<String> rows, int width, int height) {
        if (rows == null || rows.isEmpty()) return List.of();
        rows = rows.stream().map(row -> row.toLowerCase(Locale.ROOT)).toList();
        if (rows.size() != height) throw new IllegalArgumentException("Invalid hex terminal rows");
        for (String row : rows) {
            if (row.length() != width * 8) throw new IllegalArgumentException("Invalid hex terminal width");
            for (int column = 0; column < width; column++) {
                String pixel = row.substring(column * 8, column * 8 + 8);
                if (!pixel.equals("--------") && !colors(pixel))
                    throw new IllegalArgumentException("Invalid hex terminal color");
            }
        }
        return rows;
    }

    public static ScriptTerminal capture(Access source) {
        int width = source.width(), height = source.height();
        // These are the same limits as ScriptTerminalSize, but an out-of-range source yields null
        // instead of an exception; rows of the wrong length still make the constructor throw.
        if (width < 1 || width > 160 || height < 1 || height > 80 || width * height > 8192) return null;
        var rows = new ArrayList<String>(); var fg = new ArrayList<String>(); var bg = new ArrayList<String>(); var colors = new ArrayList<Integer>();
        for (int row = 0; row < height; row++) { rows.add(source.text(row)); fg.add(source.foreground(row)); bg.add(source.background(row)); }
        for (int color = 0; color < 16; color++) colors.add(source.color(color));
        return new ScriptTerminal(width, height, rows, fg, bg, colors, source.cursorX(), source.cursorY(), source.blink(), source.cursorColor());
    }

    public CompoundTag displayFrame() {
        return displayFrame("CC:Tweaked");
    }

    /**
     * The rows are written twice: per-row term_* strings inside the Terminal compound, and the
     * top-level Lines, Foreground and Background lists. fromDisplayFrame prefers the compound
     * whenever it is non-empty.
     */
    public CompoundTag displayFrame(String source) {
        CompoundTag frame = new CompoundTag();
        CompoundTag terminal = new CompoundTag();
        terminal.putInt("term_cursorX", cursorX);
        terminal.putInt("term_cursorY", cursorY);
        terminal.putBoolean("term_cursorBlink", blink);
        terminal.putInt("term_textColour", cursorColor);
        // The background colour index is always written as 15; it is not derived from the
        // terminal.
        terminal.putInt("term_bgColour", 15);
        ListTag lines = new ListTag();
        ListTag foreground = new ListTag();
        ListTag background = new ListTag();
        for (int row = 0; row < height; row++) {
            terminal.putString("term_text_" + row, text.get(row));
            terminal.putString("term_textColour_" + row, this.foreground.get(row));
            terminal.putString("term_textBgColour_" + row, this.background.get(row));
            lines.add(StringTag.valueOf(text.get(row)));
            foreground.add(StringTag.valueOf(this.foreground.get(row)));
            background.add(StringTag.valueOf(this.background.get(row)));
        }
        int[] rgb = new int[16];
        for (int index = 0; index < 16; index++)
            rgb[index] = palette.get(15 - index) & 0xffffff;
        terminal.putIntArray("term_palette", rgb);
        frame.putString("Format", "terminal");
        frame.putString("Source", source);
        frame.putBoolean("PreserveAspect", true);
        frame.putInt("Width", width);
        frame.putInt("Height", height);
        frame.put("Terminal", terminal);
        frame.put("Lines", lines);
        frame.put("Foreground", foreground);
        frame.put("Background", background);
        // The top-level Palette keeps the original order and full int values, and fromDisplayFrame
        // uses it first when it has 16 entries.
        frame.putIntArray("Palette", palette.stream().mapToInt(Integer::intValue).toArray());
        if (hasHexColors()) {
            var colors = new TerminalColors(width, height);
            // direct returns -1 for "no override", for the cursor and for each cell passed to
            // paint below.
            colors.foreground(direct(cursorHex));
            for (int row = 0; row < height; row++) for (int column = 0; column < width; column++)
                colors.paint(column, row, 1, direct(foregroundHex, row, column), direct(backgroundHex, row, column));
            terminal.putByteArray("gadgetsngizmos:terminal_colors", colors.encode());
            // Plain string copies of the hex rows; on read, they take priority over the encoded
            // byte array.
            ListTag fgHex = new ListTag();
            ListTag bgHex = new ListTag();
            foregroundHex.forEach(row -> fgHex.add(StringTag.valueOf(row)));
            backgroundHex.forEach(row -> bgHex.add(StringTag.valueOf(row)));
            frame.put("ForegroundHex", fgHex);
            frame.put("BackgroundHex", bgHex);
            frame.putString("CursorHex", cursorHex);
        }
        return frame;
    }

    private static long direct(List<String> rows, int row, int column) {
        // Parsing into a long keeps every real colour (at most 0xffffffff) non-negative, so it
        // never collides with the -1 sentinel.
        return rows.isEmpty() ? -1 : direct(rows.get(row).substring(column * 8, column * 8 + 8));
    }

    private static long direct(String color) {
        return color.isEmpty() || color.equals("--------") ? -1 : Long.parseLong(color, 16);
    }

    public static ScriptTerminal fromValue(GraphValue value) {
        if (value == null) return null;
        try {
            // ClassCastException, NullPointerException and IllegalArgumentException from fromData
            // all end in the catch below and become null.
            if (!(value.value() instanceof Map<?, ?> data)) return null;
            return fromData(data);
        } catch (RuntimeException ignored) { return null; }
    }

    public static ScriptTerminal fromDisplayFrame(CompoundTag frame) {
        if (!"terminal".equals(frame.getString("Format"))) return null;
        try {
            int width = frame.getInt("Width"), height = frame.getInt("Height");
            // The int product cannot overflow after the per-axis bounds, since it is at most
            // 160*80.
            if (width < 1 || width > 160 || height < 1 || height > 80 || width * height > 8192) return null;
            CompoundTag nativeTag = frame.getCompound("Terminal");
            var rows = new ArrayList<String>(); var fg = new ArrayList<String>(); var bg = new ArrayList<String>(); var colors = new ArrayList<Integer>();
            int[] supplied = frame.getIntArray("Palette"), nativePalette = nativeTag.getIntArray("term_palette");
            int[] standard = {0xf0f0f0, 0xf2b233, 0xe57fd8, 0x99b2f2, 0xdede6c, 0x7fcc19, 0xf2b2cc, 0x4c4c4c,
                0x999999, 0x4c99b2, 0xb266e5, 0x3366cc, 0x7f664c, 0x57a64e, 0xcc4c4c, 0x111111};
            // Palette priority: first the top-level Palette, then the reversed term_palette, then
            // the built-in default table, each used only when it has exactly 16 entries.
            for (int color = 0; color < 16; color++) colors.add(supplied.length == 16 ? supplied[color] : nativePalette.length == 16 ? nativePalette[15 - color] : standard[color]);
            for (int row = 0; row < height; row++) {
                // An empty Terminal compound means the frame was read from the top-level lists
                // instead of the native keys.
                rows.add(nativeTag.isEmpty() ? frame.getList("Lines", Tag.TAG_STRING).getString(row) : nativeTag.getString("term_text_" + row));
                fg.add(nativeTag.isEmpty() ? frame.getList("Foreground", Tag.TAG_STRING).getString(row) : nativeTag.getString("term_textColour_" + row));
                bg.add(nativeTag.isEmpty() ? frame.getList("Background", Tag.TAG_STRING).getString(row) : nativeTag.getString("term_textBgColour_" + row));
            }
            // The decoded colours are used only when the frame lacks the explicit ForegroundHex,
            // BackgroundHex or CursorHex entries; a decoded cursor of -1 means no cursor override.
            TerminalColors hex = new TerminalColors(width, height);
            hex.decode(nativeTag.getByteArray("gadgetsngizmos:terminal_colors"));
            return new ScriptTerminal(width, height, rows, fg, bg, colors, nativeTag.getInt("term_cursorX"), nativeTag.getInt("term_cursorY"),
                nativeTag.getBoolean("term_cursorBlink"), nativeTag.getInt("term_textColour"),
                frame.contains("ForegroundHex") ? frame.getList("ForegroundHex", Tag.TAG_STRING).stream().map(Tag::getAsString).toList() : hex.rows(true),
                frame.contains("BackgroundHex") ? frame.getList("BackgroundHex", Tag.TAG_STRING).stream().map(Tag::getAsString).toList() : hex.rows(false),
                frame.contains("CursorHex") ? frame.getString("CursorHex")
                    : hex.foreground() == -1 ? "" : TerminalColors.hex(hex.foreground()));
        } catch (RuntimeException ex) { return null; }
    }

    public static ScriptTerminal fromData(Map<?, ?> data) {
        // The size is checked before any list is built, so oversized data fails fast. A missing or
        // non-numeric key throws from number().
        ScriptTerminalSize.validate(number(data, "width"), number(data, "height"));
        return new ScriptTerminal(number(data, "width"), number(data, "height"),
            rows(data.get("text")), rows(data.get("foreground")), rows(data.get("background")),
            entries(data.get("palette")).stream().map(value -> ((Number) unwrap(value)).intValue()).toList(),
            number(data, "cursorX"), number(data, "cursorY"), Boolean.TRUE.equals(unwrap(data.get("blink"))),
            number(data, "cursorColor"), rows(data.get("foregroundHex")), rows(data.get("backgroundHex")),
            Objects.toString(unwrap(data.get("cursorHex")), ""));
    }

    private static List<String> rows(Object data) { return entries(data).stream().map(value -> (String) unwrap(value)).toList(); }

    /**
     * Both lists and maps are capped at 80 entries, the maximum row count. Map keys must be
     * Numbers and are discarded after sorting, so {2:"b",1:"a"} becomes ["a","b"] and gaps between
     * keys collapse.
     */
    private static List<?> entries(Object data) {
        data = unwrap(data);
        if (data == null) return List.of();
        if (data instanceof List<?> list && list.size() <= 80) return list;
        // Tables arriving as maps are ordered by their numeric keys.
        if (data instanceof Map<?, ?> map && map.size() <= 80) return map.entrySet().stream().sorted(Comparator.comparingDouble(entry -> ((Number) entry.getKey()).doubleValue())).map(Map.Entry::getValue).toList();
        throw new IllegalArgumentException("Invalid terminal array");
    }

    /**
     * Strips any depth of nested GraphValue wrappers down to the raw value.
     */
    private static Object unwrap(Object value) { while (value instanceof GraphValue graph) value = graph.value(); return value; }

    /**
     * intValue truncates, so 3.7 becomes 3; a missing key throws NullPointerException.
     */
    private static int number(Map<?, ?> data, String key) { return ((Number) unwrap(data.get(key))).intValue(); }

    /**
     * This is true for an empty string; callers pair it with length checks.
     */
    private static boolean colors(String value) {
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) return false;
        }
        return true;
    }

    /**
     * capture calls text, foreground and background for rows 0 to height-1, and color for indices
     * 0 to 15.
     */
    public interface Access {
        int width(); int height(); String text(int row); String foreground(int row); String background(int row);
        int color(int index); int cursorX(); int cursorY(); boolean blink(); int cursorColor();
    }
}
