// Stand-in for CC: Tweaked: one line of terminal text or colour digits, written from this project's calls; not the real API.
package dan200.computercraft.core.terminal;

public final class TextBuffer implements CharSequence {
    private final char[] text;

    public TextBuffer(char fill, int length) {
        text = new char[length];
        java.util.Arrays.fill(text, fill);
    }

    public TextBuffer(String text) {
        this.text = text.toCharArray();
    }

    @Override
    public int length() {
        return text.length;
    }

    @Override
    public char charAt(int index) {
        return text[index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new String(text, start, end - start);
    }

    /** Writes text from a position, clipped to the line. */
    public void write(CharSequence value, int start) {
        for (int i = 0; i < value.length(); i++) {
            int at = start + i;
            if (at >= 0 && at < text.length) text[at] = value.charAt(i);
        }
    }

    public void fill(char value) {
        java.util.Arrays.fill(text, value);
    }

    @Override
    public String toString() {
        return new String(text);
    }
}
