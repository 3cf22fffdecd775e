// Stand-in for CC: Tweaked: a terminal that can be copied to clients and saved (text and colour lines, cursor), written from this project's calls; not the real API.
package dan200.computercraft.shared.computer.terminal;

public class NetworkedTerminal extends dan200.computercraft.core.terminal.Terminal {
    public NetworkedTerminal(int width, int height, boolean colour) {
        super(width, height, colour);
    }

    public NetworkedTerminal(int width, int height, boolean colour, Runnable changed) {
        super(width, height, colour, changed);
    }

    /** The state: per cell a text byte and a colour byte (foreground and background digits), then 48 cursor and palette bytes. */
    public synchronized TerminalState write() {
        // Only the first four of the 48 tail bytes are filled (the cursor), and read uses only
        // those four. So palette colours never travel with this state, whereas CC: Tweaked sends
        // the palette along with the terminal.
        byte[] contents = new byte[width * height * 2 + 48];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = (y * width + x) * 2;
                contents[cell] = (byte) getLine(y).charAt(x);
                contents[cell + 1] = (byte) (Character.digit(getTextColourLine(y).charAt(x), 16) << 4
                    | Character.digit(getBackgroundColourLine(y).charAt(x), 16));
            }
        }
        int tail = width * height * 2;
        contents[tail] = (byte) cursorX;
        contents[tail + 1] = (byte) cursorY;
        contents[tail + 2] = (byte) (cursorBlink ? 1 : 0);
        contents[tail + 3] = (byte) (cursorColour << 4 | cursorBackgroundColour);
        return new TerminalState(width, height, contents);
    }

    public synchronized void read(TerminalState state) {
        byte[] contents = state.contents();
        if (state.width() != width || state.height() != height) resize(state.width(), state.height());
        for (int y = 0; y < height; y++) {
            StringBuilder text = new StringBuilder(), fore = new StringBuilder(), back = new StringBuilder();
            for (int x = 0; x < width; x++) {
                int cell = (y * width + x) * 2;
                text.append((char) (contents[cell] & 0xFF));
                fore.append(Character.forDigit(contents[cell + 1] >> 4 & 15, 16));
                back.append(Character.forDigit(contents[cell + 1] & 15, 16));
            }
            setLine(y, text.toString(), fore.toString(), back.toString());
        }
        int tail = width * height * 2;
        cursorX = contents[tail];
        cursorY = contents[tail + 1];
        cursorBlink = contents[tail + 2] != 0;
        cursorColour = contents[tail + 3] >> 4 & 15;
        cursorBackgroundColour = contents[tail + 3] & 15;
        setChanged();
    }

    /**
     * Unlike CC: Tweaked, this stub saves no palette in the tag, and readFromNBT restores none.
     */
    public synchronized net.minecraft.nbt.CompoundTag writeToNBT(net.minecraft.nbt.CompoundTag tag) {
        tag.putInt("term_cursorX", cursorX);
        tag.putInt("term_cursorY", cursorY);
        tag.putBoolean("term_cursorBlink", cursorBlink);
        tag.putInt("term_textColour", cursorColour);
        tag.putInt("term_bgColour", cursorBackgroundColour);
        for (int y = 0; y < height; y++) {
            tag.putString("term_text_" + y, getLine(y).toString());
            tag.putString("term_textColour_" + y, getTextColourLine(y).toString());
            tag.putString("term_textBgColour_" + y, getBackgroundColourLine(y).toString());
        }
        return tag;
    }

    public synchronized void readFromNBT(net.minecraft.nbt.CompoundTag tag) {
        cursorX = tag.getInt("term_cursorX");
        cursorY = tag.getInt("term_cursorY");
        cursorBlink = tag.getBoolean("term_cursorBlink");
        cursorColour = tag.getInt("term_textColour");
        cursorBackgroundColour = tag.getInt("term_bgColour");
        for (int y = 0; y < height; y++) {
            setLine(y, tag.getString("term_text_" + y), tag.getString("term_textColour_" + y), tag.getString("term_textBgColour_" + y));
        }
        setChanged();
    }
}
