// Stand-in for Flywheel: geometry that instances are drawn with, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.model;

public interface Model {
}
