// Stand-in for Minecraft client: one face of a model element (cull side, tint index, texture reference), written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public record BlockElementFace(Direction cullForDirection, int tintIndex, String texture) {
}
