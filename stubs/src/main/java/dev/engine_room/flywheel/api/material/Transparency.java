// Stand-in for Flywheel: blending of a material, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.material;

public enum Transparency {
    OPAQUE, ADDITIVE, LIGHTNING, GLINT, CRUMBLING, TRANSLUCENT, ORDER_INDEPENDENT
}
