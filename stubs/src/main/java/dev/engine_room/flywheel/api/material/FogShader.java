// Stand-in for Flywheel: the fog a material is drawn with, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.material;

public interface FogShader {
}
