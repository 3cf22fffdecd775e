// Stand-in for Sable: entity queries that Sable answers when loaded, written from this project's calls; not the real API.
package dev.ryanhcode.sable.companion;

public interface SableCompanion {
    /** Where the entity's feet are: its position, lowered by the offset along its up axis. */
    default org.joml.Vector3d getFeetPos(net.minecraft.world.entity.Entity entity, float feetOffset, org.joml.Quaterniondc orientation) {
        org.joml.Vector3d up = orientation == null ? new org.joml.Vector3d(0, 1, 0) : orientation.transform(new org.joml.Vector3d(0, 1, 0));
        net.minecraft.world.phys.Vec3 position = entity.position();
        return new org.joml.Vector3d(position.x, position.y, position.z).sub(up.mul(feetOffset));
    }
}
