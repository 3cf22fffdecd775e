// Stand-in for Flywheel: how a mesh is drawn, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.material;

public interface Material {
}
