// Stand-in for Sable client: builds and draws sub-level render data, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

public class SubLevelRenderDispatcher {
    private static final SubLevelRenderDispatcher INSTANCE = new SubLevelRenderDispatcher();

    /** The dispatcher the world renders sub-levels with. */
    public static SubLevelRenderDispatcher get() {
        return INSTANCE;
    }

    public dev.ryanhcode.sable.sublevel.render.SubLevelRenderData createRenderData(dev.ryanhcode.sable.sublevel.ClientSubLevel subLevel) {
        return new dev.ryanhcode.sable.sublevel.render.SubLevelRenderData(subLevel);
    }

    /** Releases the dispatcher's GPU resources (plain: none). */
    public void free() {
    }
}
