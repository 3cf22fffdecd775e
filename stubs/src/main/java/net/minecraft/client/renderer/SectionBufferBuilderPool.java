// Stand-in for Minecraft client: the pool of section buffer packs shared by section builds, written from this project's calls; not the real API.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPool {
    private final java.util.Queue<SectionBufferBuilderPack> freeBuffers = new java.util.ArrayDeque<>();

    public SectionBufferBuilderPool(int size) {
        for (int i = 0; i < size; i++) {
            freeBuffers.add(new SectionBufferBuilderPack());
        }
    }

    /** A free pack, or null when every pack is in use. */
    public SectionBufferBuilderPack acquire() {
        return freeBuffers.poll();
    }

    public void release(SectionBufferBuilderPack pack) {
        freeBuffers.add(pack);
    }
}
