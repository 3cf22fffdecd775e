// Stand-in for Flywheel: which buffers a material writes, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.material;

public enum WriteMask {
    COLOR_DEPTH, COLOR, DEPTH
}
