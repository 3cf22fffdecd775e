// Stand-in for Minecraft client: the per-layer byte buffers one section build writes into, written from this project's calls; not the real API.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
