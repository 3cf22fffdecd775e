// Stand-in for Minecraft: a level's entity lookup, written from this project's calls; not the real API.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    T get(int id);

    Iterable<T> getAll();

    /** Every entity whose bounding box meets the area. */
    default void get(net.minecraft.world.phys.AABB area, java.util.function.Consumer<T> output) {
        for (T value : getAll()) {
            if (!(value instanceof net.minecraft.world.entity.Entity entity) || entity.getBoundingBox().intersects(area)) {
                output.accept(value);
            }
        }
    }
}
