// Stand-in for Minecraft: one section's 4-bit light values, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk;

public class DataLayer {
    public static final int SIZE = 2048;
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) {
            throw new IllegalArgumentException("DataLayer should be " + SIZE + " bytes not: " + data.length);
        }
        this.data = data;
    }

    /** The light level (0-15) at a section-local position. */
    public int get(int x, int y, int z) {
        if (data == null) {
            return 0;
        }
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public boolean isEmpty() {
        return data == null;
    }

    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
        }
        return data;
    }
}
