// Stand-in for Sable: the poses a client sub-level is drawn between, written from this project's calls; not the real API.
package dev.ryanhcode.sable.network.client;

import java.util.ArrayList;
import java.util.List;

public class SubLevelSnapshotInterpolator {
    /** One received pose, by the game tick it was sent on. */
    public record Snapshot(int gameTick) {
    }

    /** The snapshots received, oldest first. */
    public final List<Snapshot> buffer = new ArrayList<>();
}
