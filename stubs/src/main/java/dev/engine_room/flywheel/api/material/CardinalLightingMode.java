// Stand-in for Flywheel: directional shading of a material, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.material;

public enum CardinalLightingMode {
    OFF, CHUNK, ENTITY
}
