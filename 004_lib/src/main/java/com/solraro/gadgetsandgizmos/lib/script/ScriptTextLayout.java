/*
 * Builds, for each UTF-16 offset of one line, a pixel x position and a terminal column. Glyph
 * widths come from the caller's function, and tabs jump to the next stop. Line keeps both arrays
 * with one extra slot for the end of the text. Its lookups clamp offsets, and offset(x) maps a
 * pixel back to the nearest character boundary.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.function.IntUnaryOperator;

/** Measures a line of text into pixel positions and tab-aware columns per character offset. */
public final class ScriptTextLayout {
    public static final int TAB_COLUMNS = 4;

    private ScriptTextLayout() {}

    public static Line line(String text, IntUnaryOperator glyphWidth) {
        // The tab stop is four space widths, kept at least 1 so the division below never divides
        // by zero.
        int tabWidth = Math.max(1, glyphWidth.applyAsInt(' ')) * TAB_COLUMNS;
        int[] positions = new int[text.length() + 1];
        int[] columns = new int[text.length() + 1];
        int x = 0;
        int column = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            int length = Character.charCount(codePoint);
            // Both units of a surrogate pair get the same position and column, so an offset inside
            // a pair maps to its character's start.
            for (int index = 0; index < length; index++) {
                positions[offset + index] = x;
                columns[offset + index] = column;
            }
            // With a space width of 6, tabWidth is 24, so a tab at x=30 moves to 48; negative
            // glyph widths count as 0.
            x = codePoint == '\t' ? (x / tabWidth + 1) * tabWidth : x + Math.max(0, glyphWidth.applyAsInt(codePoint));
            // A tab at column 5 moves to column 8, and at column 8 to 12.
            column = codePoint == '\t' ? (column / TAB_COLUMNS + 1) * TAB_COLUMNS : column + 1;
            offset += length;
            positions[offset] = x;
            columns[offset] = column;
        }
        return new Line(text, positions, columns);
    }

    /**
     * Like line, for fractional glyph widths: exactX keeps each position's fraction and x rounds
     * it, so runs drawn at exactX do not drift from the font's own advance.
     */
    public static Line fractionalLine(String text, java.util.function.IntToDoubleFunction glyphWidth) {
        double tabWidth = Math.max(1, glyphWidth.applyAsDouble(' ')) * TAB_COLUMNS;
        double[] exact = new double[text.length() + 1];
        int[] columns = new int[text.length() + 1];
        double x = 0;
        int column = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            int length = Character.charCount(codePoint);
            for (int index = 0; index < length; index++) {
                exact[offset + index] = x;
                columns[offset + index] = column;
            }
            x = codePoint == '\t' ? (Math.floor(x / tabWidth) + 1) * tabWidth : x + Math.max(0, glyphWidth.applyAsDouble(codePoint));
            column = codePoint == '\t' ? (column / TAB_COLUMNS + 1) * TAB_COLUMNS : column + 1;
            offset += length;
            exact[offset] = x;
            columns[offset] = column;
        }
        int[] positions = new int[exact.length];
        for (int i = 0; i < exact.length; i++) positions[i] = (int) Math.round(exact[i]);
        return new Line(text, positions, columns, exact);
    }

    public static final class Line {
        private final String text;
        private final int[] positions;
        private final int[] columns;
        /** Unrounded positions of a fractional line; null for whole-pixel lines. */
        private final double[] exact;

        private Line(String text, int[] positions, int[] columns) {
            this(text, positions, columns, null);
        }

        private Line(String text, int[] positions, int[] columns, double[] exact) {
            this.text = text;
            this.positions = positions;
            this.columns = columns;
            this.exact = exact;
        }

        /** The unrounded x of the offset (the same as x for whole-pixel lines). */
        public double exactX(int offset) {
            int index = Math.clamp(offset, 0, text.length());
            return exact != null ? exact[index] : positions[index];
        }

        public String text() { return text; }

        public int width() { return positions[text.length()]; }

        public int x(int offset) { return positions[Math.clamp(offset, 0, text.length())]; }

        /** Column of the offset, with tabs advancing to the next multiple of TAB_COLUMNS. */
        public int column(int offset) { return columns[Math.clamp(offset, 0, text.length())]; }

        /** Offset whose character boundary lies nearest to the pixel position. */
        public int offset(int x) {
            for (int offset = 0; offset < text.length(); ) {
                int next = offset + Character.charCount(text.codePointAt(offset));
                // Chooses the left boundary when x is before the character's midpoint; with
                // boundaries at 0 and 6, x=2 gives 0 and x=4 moves past that character. Negative x
                // gives 0, and x past the end gives text.length().
                if (x < (positions[offset] + positions[next]) / 2.0) return offset;
                offset = next;
            }
            return text.length();
        }
    }
}
