// Stand-in for CC: Tweaked: a terminal's contents as sent to clients (size, then text, colours, cursor, palette bytes), written from this project's calls; not the real API.
package dan200.computercraft.shared.computer.terminal;

public class TerminalState {
    private final int width;
    private final int height;
    private final byte[] contents;

    public TerminalState(int width, int height, byte[] contents) {
        this.width = width;
        this.height = height;
        this.contents = contents;
    }

    /** A terminal showing this state. */
    public NetworkedTerminal create() {
        NetworkedTerminal terminal = new NetworkedTerminal(width, height, true);
        terminal.read(this);
        return terminal;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public byte[] contents() {
        return contents.clone();
    }
}
