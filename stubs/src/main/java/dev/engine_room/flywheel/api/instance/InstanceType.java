// Stand-in for Flywheel: a kind of instance (its layout and how it is made), written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.instance;

public interface InstanceType<I extends Instance> {
}
