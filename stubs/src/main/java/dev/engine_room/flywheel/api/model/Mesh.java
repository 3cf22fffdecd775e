// Stand-in for Flywheel: vertex data of one mesh, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.model;

public interface Mesh {
}
