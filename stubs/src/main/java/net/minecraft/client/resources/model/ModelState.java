// Stand-in for Minecraft client: the rotation (and UV lock) a model is baked with, written from this project's calls; not the real API.
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

public interface ModelState {
    default Transformation getRotation() {
        return Transformation.identity();
    }

    default boolean isUvLocked() {
        return false;
    }
}
