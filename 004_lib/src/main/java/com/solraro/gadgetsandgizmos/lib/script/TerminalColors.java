/*
 * Per-cell direct colours laid over a palette terminal: for each cell a foreground and background
 * ARGB colour, or -1 where the cell uses its palette colour, plus the current pen colours that
 * written text takes. The grid follows the terminal's edits (write, clear, scroll, resize) and
 * travels as a compact byte form (only the cells that carry a colour).
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class TerminalColors {
    private int width;
    private int height;
    private long[] front;
    private long[] back;
    private long foreground = -1L;
    private long background = -1L;

    public TerminalColors(int width, int height) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        front = filled(this.width * this.height);
        back = filled(this.width * this.height);
    }

    private static long[] filled(int size) {
        long[] cells = new long[size];
        Arrays.fill(cells, -1L);
        return cells;
    }

    /** Eight hex digits of an ARGB colour, as the terminal frame rows hold them. */
    public static String hex(long color) {
        return String.format(Locale.ROOT, "%08x", color & 0xFFFFFFFFL);
    }

    public long foreground() {
        return foreground;
    }

    public void foreground(long color) {
        foreground = color;
    }

    public long background() {
        return background;
    }

    public void background(long color) {
        background = color;
    }

    /** Whether any direct colour is set, on a cell or as a pen colour. */
    public boolean hasColors() {
        if (foreground != -1L || background != -1L) return true;
        for (int index = 0; index < front.length; index++) if (front[index] != -1L || back[index] != -1L) return true;
        return false;
    }

    /** The direct colour of a cell (foreground or background), -1 when none or outside the grid. */
    public long cell(int x, int y, boolean foreground) {
        if (x < 0 || y < 0 || x >= width || y >= height) return -1L;
        return (foreground ? front : back)[y * width + x];
    }

    /** Sets count cells of a row from column x on; cells outside the grid are skipped. */
    public void paint(int x, int y, int count, long fg, long bg) {
        if (y < 0 || y >= height) return;
        for (int column = Math.max(0, x); column < Math.min(width, (long) x + count); column++) {
            front[y * width + column] = fg;
            back[y * width + column] = bg;
        }
    }

    /** Text written at x, y takes the current pen colours. */
    public void write(int x, int y, int length) {
        paint(x, y, length, foreground, background);
    }

    public void clear() {
        Arrays.fill(front, -1L);
        Arrays.fill(back, -1L);
    }

    public void clearLine(int y) {
        paint(0, y, width, -1L, -1L);
    }

    /** Moves rows up by lines (down when negative); rows that come in are blank. */
    public void scroll(int lines) {
        if (lines == 0 || width == 0) return;
        long[] nextFront = filled(front.length);
        long[] nextBack = filled(back.length);
        for (int row = 0; row < height; row++) {
            int source = row + lines;
            if (source < 0 || source >= height) continue;
            System.arraycopy(front, source * width, nextFront, row * width, width);
            System.arraycopy(back, source * width, nextBack, row * width, width);
        }
        front = nextFront;
        back = nextBack;
    }

    /** Clears every cell and the pen colours. */
    public void reset() {
        clear();
        foreground = -1L;
        background = -1L;
    }

    /** Changes the size, keeping the cells that still fit. */
    public void resize(int columns, int rows) {
        columns = Math.max(0, columns);
        rows = Math.max(0, rows);
        long[] nextFront = filled(columns * rows);
        long[] nextBack = filled(columns * rows);
        for (int row = 0; row < Math.min(rows, height); row++) {
            System.arraycopy(front, row * width, nextFront, row * columns, Math.min(columns, width));
            System.arraycopy(back, row * width, nextBack, row * columns, Math.min(columns, width));
        }
        width = columns;
        height = rows;
        front = nextFront;
        back = nextBack;
    }

    /** Per row, eight hex digits per cell ("--------" where the cell has no direct colour). */
    public List<String> rows(boolean foreground) {
        long[] cells = foreground ? front : back;
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < height; row++) {
            StringBuilder text = new StringBuilder(width * 8);
            for (int column = 0; column < width; column++) {
                long color = cells[row * width + column];
                text.append(color == -1L ? "--------" : hex(color));
            }
            rows.add(text.toString());
        }
        return rows;
    }

    public byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(width);
            out.writeInt(height);
            out.writeLong(foreground);
            out.writeLong(background);
            int count = 0;
            for (int index = 0; index < front.length; index++) if (front[index] != -1L || back[index] != -1L) count++;
            out.writeInt(count);
            for (int index = 0; index < front.length; index++) {
                if (front[index] == -1L && back[index] == -1L) continue;
                out.writeInt(index);
                out.writeLong(front[index]);
                out.writeLong(back[index]);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return bytes.toByteArray();
    }

    /** Replaces the grid with an encoded one; empty or malformed data leaves a cleared grid. */
    public void decode(byte[] data) {
        reset();
        if (data == null || data.length == 0) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int columns = in.readInt();
            int rows = in.readInt();
            if (columns < 0 || rows < 0 || (long) columns * rows > 1 << 20) return;
            resize(columns, rows);
            foreground = in.readLong();
            background = in.readLong();
            int count = in.readInt();
            for (int cell = 0; cell < count; cell++) {
                int index = in.readInt();
                long fg = in.readLong();
                long bg = in.readLong();
                if (index < 0 || index >= front.length) continue;
                front[index] = fg;
                back[index] = bg;
            }
        } catch (IOException error) {
            reset();
        }
    }
}
