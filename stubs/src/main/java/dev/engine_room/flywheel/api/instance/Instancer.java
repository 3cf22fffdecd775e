// Stand-in for Flywheel: makes instances of one type and model, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.instance;

public interface Instancer<I extends Instance> {
    I createInstance();

    /** Takes over an instance made by another instancer. */
    void stealInstance(I instance);
}
