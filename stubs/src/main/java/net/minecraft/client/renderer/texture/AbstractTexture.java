// Stand-in for Minecraft client: a GPU texture (plain: an id only), written from this project's calls; not the real API.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            id = nextId++;
        }
        return id;
    }

    public void bind() {
    }

    public void setFilter(boolean blur, boolean mipmap) {
    }

    @Override
    public void close() {
    }
}
