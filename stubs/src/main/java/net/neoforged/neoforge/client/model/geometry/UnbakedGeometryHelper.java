// Stand-in for NeoForge: helpers for baking custom geometries, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model.geometry;

import com.mojang.math.Transformation;
import net.minecraft.client.resources.model.ModelState;

public final class UnbakedGeometryHelper {
    private UnbakedGeometryHelper() {
    }

    /** A model state whose rotation is the state's rotation followed by the root transform; UV lock is kept. */
    public static ModelState composeRootTransformIntoModelState(ModelState state, Transformation rootTransform) {
        Transformation rotation = state.getRotation().compose(rootTransform);
        boolean uvLocked = state.isUvLocked();
        return new ModelState() {
            @Override
            public Transformation getRotation() {
                return rotation;
            }

            @Override
            public boolean isUvLocked() {
                return uvLocked;
            }
        };
    }
}
