// Stand-in for Minecraft client: the rotation of a model element (origin, axis, angle in degrees, rescale), written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

public record BlockElementRotation(Vector3f origin, Direction.Axis axis, float angle, boolean rescale) {
}
