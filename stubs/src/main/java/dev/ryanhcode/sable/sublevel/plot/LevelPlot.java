// Stand-in for Sable: the block area in which a sub-level's blocks are stored, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

public class LevelPlot {
    private BoundingBox3ic boundingBox;

    /** The inclusive block bounds of what the plot holds, or null when it holds nothing. */
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox3ic boundingBox) {
        this.boundingBox = boundingBox;
    }
}
