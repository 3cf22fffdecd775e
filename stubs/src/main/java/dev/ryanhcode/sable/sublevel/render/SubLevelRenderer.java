// Stand-in for Sable client: the kinds of sub-level renderer, each making dispatchers, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.render;

public enum SubLevelRenderer {
    DEFAULT;

    public dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher create() {
        return new dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher();
    }
}
