// Stand-in for Minecraft: what a shape is asked for (who collides), unused by the stand-in shapes, written from this project's calls; not the real API.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {
        };
    }

    /** The context of an entity colliding (the stand-in's shapes do not depend on it). */
    static CollisionContext of(net.minecraft.world.entity.Entity entity) {
        return empty();
    }
}
