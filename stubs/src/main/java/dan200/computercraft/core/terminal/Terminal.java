// Stand-in for CC: Tweaked: a computer's text terminal (text, colour digit lines, cursor, palette), written from this project's calls; not the real API.
package dan200.computercraft.core.terminal;

public class Terminal {
    protected int width;
    protected int height;
    protected int cursorX;
    protected int cursorY;
    protected boolean cursorBlink;
    protected int cursorColour;
    protected int cursorBackgroundColour = 15;
    private final boolean colour;
    private final Runnable onChanged;
    private final Palette palette = new Palette();
    private TextBuffer[] text;
    private TextBuffer[] textColour;
    private TextBuffer[] backgroundColour;

    public Terminal(int width, int height, boolean colour) {
        this(width, height, colour, () -> { });
    }

    public Terminal(int width, int height, boolean colour, Runnable changed) {
        this.width = width;
        this.height = height;
        this.colour = colour;
        this.onChanged = changed;
        allocate();
    }

    private void allocate() {
        text = new TextBuffer[height];
        textColour = new TextBuffer[height];
        backgroundColour = new TextBuffer[height];
        for (int y = 0; y < height; y++) blankLine(y);
    }

    private void blankLine(int y) {
        text[y] = new TextBuffer(' ', width);
        textColour[y] = new TextBuffer(Character.forDigit(cursorColour, 16), width);
        backgroundColour[y] = new TextBuffer(Character.forDigit(cursorBackgroundColour, 16), width);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isColour() { return colour; }
    public int getCursorX() { return cursorX; }
    public int getCursorY() { return cursorY; }
    public boolean getCursorBlink() { return cursorBlink; }
    public int getTextColour() { return cursorColour; }
    public int getBackgroundColour() { return cursorBackgroundColour; }
    public Palette getPalette() { return palette; }
    public TextBuffer getLine(int y) { return text[y]; }
    public TextBuffer getTextColourLine(int y) { return textColour[y]; }
    public TextBuffer getBackgroundColourLine(int y) { return backgroundColour[y]; }

    /**
     * CC: Tweaked's resize returns early when the size is unchanged and keeps the old lines,
     * clipped or padded to the new width. This stub blanks every line on every call and always
     * calls setChanged.
     */
    public synchronized void resize(int width, int height) {
        this.width = width;
        this.height = height;
        allocate();
        setChanged();
    }

    public synchronized void reset() {
        cursorX = 0;
        cursorY = 0;
        cursorBlink = false;
        cursorColour = 0;
        cursorBackgroundColour = 15;
        palette.resetColours();
        allocate();
        setChanged();
    }

    public void setCursorPos(int x, int y) {
        cursorX = x;
        cursorY = y;
        setChanged();
    }

    public void setCursorBlink(boolean blink) {
        cursorBlink = blink;
        setChanged();
    }

    public void setTextColour(int colour) {
        cursorColour = colour;
        setChanged();
    }

    public void setBackgroundColour(int colour) {
        cursorBackgroundColour = colour;
        setChanged();
    }

    public synchronized void write(String value) {
        if (cursorY >= 0 && cursorY < height) {
            text[cursorY].write(value, cursorX);
            textColour[cursorY].write(String.valueOf(Character.forDigit(cursorColour, 16)).repeat(value.length()), cursorX);
            backgroundColour[cursorY].write(String.valueOf(Character.forDigit(cursorBackgroundColour, 16)).repeat(value.length()), cursorX);
        }
        cursorX += value.length();
        setChanged();
    }

    public synchronized void blit(java.nio.ByteBuffer value, java.nio.ByteBuffer foreground, java.nio.ByteBuffer background) {
        int count = value.remaining();
        if (cursorY >= 0 && cursorY < height) {
            text[cursorY].write(ascii(value), cursorX);
            textColour[cursorY].write(ascii(foreground), cursorX);
            backgroundColour[cursorY].write(ascii(background), cursorX);
        }
        cursorX += count;
        setChanged();
    }

    private static String ascii(java.nio.ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public synchronized void setLine(int y, String value, String foreground, String background) {
        if (y < 0 || y >= height) return;
        text[y].write(value, 0);
        textColour[y].write(foreground, 0);
        backgroundColour[y].write(background, 0);
        setChanged();
    }

    public synchronized void scroll(int lines) {
        if (lines == 0) return;
        TextBuffer[] newText = new TextBuffer[height];
        TextBuffer[] newFore = new TextBuffer[height];
        TextBuffer[] newBack = new TextBuffer[height];
        for (int y = 0; y < height; y++) {
            int from = y + lines;
            if (from >= 0 && from < height) {
                newText[y] = text[from];
                newFore[y] = textColour[from];
                newBack[y] = backgroundColour[from];
            }
        }
        text = newText;
        textColour = newFore;
        backgroundColour = newBack;
        for (int y = 0; y < height; y++) if (text[y] == null) blankLine(y);
        setChanged();
    }

    public synchronized void clear() {
        for (int y = 0; y < height; y++) blankLine(y);
        setChanged();
    }

    public synchronized void clearLine() {
        if (cursorY >= 0 && cursorY < height) blankLine(cursorY);
        setChanged();
    }

    public void setChanged() {
        onChanged.run();
    }
}
