// Stand-in for Sable: helpers for entities on sub-levels, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.entity;

public final class EntitySubLevelUtil {
    private EntitySubLevelUtil() {
    }

    /** Whether the entity is oriented other than upright (plain: never). */
    public static boolean hasCustomEntityOrientation(net.minecraft.world.entity.Entity entity) {
        return false;
    }

    public static org.joml.Quaterniondc getCustomEntityOrientation(net.minecraft.world.entity.Entity entity, float tickDelta) {
        return null;
    }
}
