// Stand-in for Flywheel: the visual of an entity (plain: nothing), written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.visual;

public abstract class AbstractEntityVisual<T extends net.minecraft.world.entity.Entity> {
    protected T entity;
}
