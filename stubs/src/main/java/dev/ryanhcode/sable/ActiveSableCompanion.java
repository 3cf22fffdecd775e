// Stand-in for Sable: the companion answering entity queries while Sable is loaded, written from this project's calls; not the real API.
package dev.ryanhcode.sable;

public class ActiveSableCompanion {
    /** The entity's eye position at the partial tick. */
    public net.minecraft.world.phys.Vec3 getEyePositionInterpolated(net.minecraft.world.entity.Entity entity, float tickDelta) {
        return entity.position().add(0, entity.getEyeHeight(), 0);
    }
}
