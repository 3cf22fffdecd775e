// Stand-in for Sable: the orientation an entity takes from the sub-level it is on, written from this project's calls; not the real API.
package dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation;

public final class EntitySubLevelRotationHelper {
    public enum Type {
        CAMERA, BODY
    }

    private EntitySubLevelRotationHelper() {
    }

    private static boolean cameraRotate;

    /** Whether the camera turns with the sub-level the viewer stands on (a client setting). */
    public static boolean shouldCameraRotate() {
        return cameraRotate;
    }

    /** The orientation the entity inherits from the sub-levels it is on, posed by transformFunction; identity off sub-levels. */
    public static org.joml.Quaterniond getSubLevelInheritedOrientation(net.minecraft.world.entity.Entity entity,
            java.util.function.Function<dev.ryanhcode.sable.sublevel.SubLevel, dev.ryanhcode.sable.companion.math.Pose3dc> transformFunction, Type type) {
        dev.ryanhcode.sable.sublevel.SubLevel body = dev.ryanhcode.sable.Sable.HELPER.getTrackingSubLevel(entity);
        return body == null ? new org.joml.Quaterniond() : new org.joml.Quaterniond(transformFunction.apply(body).orientation());
    }
}
