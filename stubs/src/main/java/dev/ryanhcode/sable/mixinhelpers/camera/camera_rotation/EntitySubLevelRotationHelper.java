// Stand-in for Sable: the orientation an entity takes from the sub-level it is on, written from this project's calls; not the real API.
package dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation;

public final class EntitySubLevelRotationHelper {
    public enum Type {
        CAMERA, BODY
    }

    private EntitySubLevelRotationHelper() {
    }
}
