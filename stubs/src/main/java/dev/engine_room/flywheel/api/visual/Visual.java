// Stand-in for Flywheel: something drawn with instances, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visual;

public interface Visual {
    /** Brings the visual up to date with what it shows. */
    void update(float partialTick);

    /** Frees the visual's instances. */
    void delete();
}
