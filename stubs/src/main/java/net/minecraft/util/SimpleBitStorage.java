// Stand-in for Minecraft: a fixed-size array of small unsigned values packed into longs (values never span two longs), written from this project's calls; not the real API.
package net.minecraft.util;

public class SimpleBitStorage {
    private final int bits;
    private final int size;
    private final long[] data;
    private final int perLong;
    private final long mask;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, null);
    }

    /** Wraps packed data; a null array starts zeroed, a wrong-length array is refused. */
    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("Bits must be 1..32: " + bits);
        this.bits = bits;
        this.size = size;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        int length = (size + perLong - 1) / perLong;
        if (data != null && data.length != length) throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
        this.data = data == null ? new long[length] : data;
    }

    public int get(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        int shift = (index % perLong) * bits;
        return (int) (data[index / perLong] >>> shift & mask);
    }

    public void set(int index, int value) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        int cell = index / perLong, shift = (index % perLong) * bits;
        data[cell] = data[cell] & ~(mask << shift) | ((long) value & mask) << shift;
    }

    public long[] getRaw() {
        return data;
    }

    public int getSize() {
        return size;
    }
}
