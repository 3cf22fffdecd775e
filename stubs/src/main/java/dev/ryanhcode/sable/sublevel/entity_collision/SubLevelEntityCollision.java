// Stand-in for Sable: moves entities against sub-level blocks, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.entity_collision;

public final class SubLevelEntityCollision {
    private SubLevelEntityCollision() {
    }
}
