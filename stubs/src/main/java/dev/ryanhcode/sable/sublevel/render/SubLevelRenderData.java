// Stand-in for Sable client: the render data (section meshes) of one client sub-level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.render;

public class SubLevelRenderData implements AutoCloseable {
    private final dev.ryanhcode.sable.sublevel.ClientSubLevel subLevel;
    private final java.util.Set<Long> dirty = new java.util.LinkedHashSet<>();
    private boolean closed;

    public SubLevelRenderData(dev.ryanhcode.sable.sublevel.ClientSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public dev.ryanhcode.sable.sublevel.ClientSubLevel getSubLevel() {
        return subLevel;
    }

    /** Marks a section for rebuilding (plain: remembered, never built). */
    public void setDirty(int x, int y, int z, boolean immediate) {
        dirty.add(net.minecraft.core.SectionPos.asLong(x, y, z));
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
