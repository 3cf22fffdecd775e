// Stand-in for Flywheel: the visual of an effect, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visual;

public interface EffectVisual<T extends Effect> extends Visual {
}
