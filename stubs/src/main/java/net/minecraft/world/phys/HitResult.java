// Stand-in for Minecraft: where a look or a shot hit, written from this project's calls; not the real API.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public enum Type {
        MISS, BLOCK, ENTITY
    }

    public abstract Type getType();
}
