// Stand-in for Flywheel: one drawn copy of a model, with its own data, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.instance;

public interface Instance {
    /** Marks the instance's data as changed so it is uploaded again. */
    void setChanged();

    /** Removes the instance; it is drawn no more. */
    void delete();
}
