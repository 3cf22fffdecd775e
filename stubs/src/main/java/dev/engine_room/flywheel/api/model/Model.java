// Stand-in for Flywheel: geometry that instances are drawn with, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.model;

public interface Model {
    /** The meshes with the material each is drawn with (none unless the model says). */
    default java.util.List<ConfiguredMesh> meshes() {
        return java.util.List.of();
    }

    /** Centre (x, y, z) and radius (w) of a sphere around the model. */
    default org.joml.Vector4fc boundingSphere() {
        return new org.joml.Vector4f(0.5F, 0.5F, 0.5F, 0.87F);
    }

    /** One mesh of a model with its material. */
    record ConfiguredMesh(dev.engine_room.flywheel.api.material.Material material, Mesh mesh) {
    }
}
