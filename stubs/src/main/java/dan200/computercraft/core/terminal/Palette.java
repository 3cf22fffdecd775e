// Stand-in for CC: Tweaked: the sixteen colours of a terminal, written from this project's calls; not the real API.
package dan200.computercraft.core.terminal;

public final class Palette {
    private static final int[] DEFAULT = {0x111111, 0xcc4c4c, 0x57a64e, 0x7f664c, 0x3366cc, 0xb266e5, 0x4c99b2, 0x999999,
        0x4c4c4c, 0xf2b2cc, 0x7fcc19, 0xdede6c, 0x99b2f2, 0xe57fd8, 0xf2b233, 0xf0f0f0};
    private final int[] colours = DEFAULT.clone();

    /** The packed RGB of a palette slot (slot 15 - index of the colour digit). */
    public int getRenderColours(int slot) {
        return colours[slot];
    }

    public void resetColours() {
        System.arraycopy(DEFAULT, 0, colours, 0, DEFAULT.length);
    }
}
