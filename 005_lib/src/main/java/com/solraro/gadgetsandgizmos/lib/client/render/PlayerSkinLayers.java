/*
 * Draws a player model twice through one draw callback. The first pass draws only the base parts
 * into the caller's buffer, and the second draws only the overlay parts (hat, jacket, sleeves,
 * pants) into an entity-translucent buffer for the same texture. Each pass hides the other set and
 * afterwards restores that set's visibility.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Draws a player skin's base parts and translucent overlay parts in separate passes. */
public final class PlayerSkinLayers {
	private PlayerSkinLayers() {
	}

	public static RenderType baseRenderType(ResourceLocation texture) {
		// Render type intended for the caller's baseBuffer: cutout with no face culling.
		return RenderType.entityCutoutNoCull(texture);
	}

	public static void render(PlayerModel<?> model, ResourceLocation texture, VertexConsumer baseBuffer,
		MultiBufferSource buffers, Consumer<VertexConsumer> draw) {
		ModelPart[] outer = {model.hat, model.jacket, model.leftSleeve, model.rightSleeve,
			model.leftPants, model.rightPants};
		ModelPart[] base = {model.head, model.body, model.leftArm, model.rightArm,
			model.leftLeg, model.rightLeg};

		boolean[] outerVisible = visibility(outer);
		// Restoring in finally keeps the model unchanged even if draw throws, and parts that were
		// already hidden stay hidden because the saved flags are restored rather than set to true.
		try {
			setVisible(outer, false);
			draw.accept(baseBuffer);
		} finally {
			restore(outer, outerVisible);
		}

		boolean[] baseVisible = visibility(base);
		try {
			setVisible(base, false);
			// Overlay parts go to a translucent buffer so their semi-transparent pixels blend
			// instead of being cut out.
			draw.accept(buffers.getBuffer(RenderType.entityTranslucent(texture)));
		} finally {
			restore(base, baseVisible);
		}
	}

	private static boolean[] visibility(ModelPart[] parts) {
		boolean[] visible = new boolean[parts.length];
		for (int i = 0; i < parts.length; i++)
			visible[i] = parts[i].visible;
		return visible;
	}

	private static void setVisible(ModelPart[] parts, boolean visible) {
		for (ModelPart part : parts)
			part.visible = visible;
	}

	private static void restore(ModelPart[] parts, boolean[] visible) {
		for (int i = 0; i < parts.length; i++)
			parts[i].visible = visible[i];
	}
}
