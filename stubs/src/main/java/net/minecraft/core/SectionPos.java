// Stand-in for Minecraft: a 16x16x16 section's coordinates, and their packing into one long, written from this project's calls; not the real API.
package net.minecraft.core;

public final class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    /** Packs x and z in 22 bits each and y in 20 bits. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SectionPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(asLong());
    }
    public static SectionPos of(net.minecraft.world.level.ChunkPos chunk, int y) {
        return of(chunk.x, y, chunk.z);
    }
}
