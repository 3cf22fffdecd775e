/*
 * Wraps a humanoid armour model so it draws shifted along the head's own vertical axis. Each
 * render builds a translation from the head's current angles and Y scale and pushes it onto the
 * pose stack around the wrapped model's draw. The render type lookup goes to the wrapped model.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Humanoid armour rendered with an offset along the head's orientation. The wrapped model itself is not
 * mutated; the offset is applied only to the pose stack.
 */
public final class HeadOffsetArmorModel extends Model {
	private final HumanoidModel<?> model;
	private final float offsetPixels;

	public HeadOffsetArmorModel(HumanoidModel<?> model, float offsetPixels) {
		super(model::renderType);
		// A NaN or infinite offset would carry straight into the translation.
		if (!Float.isFinite(offsetPixels)) {
			throw new IllegalArgumentException("Head offset must be finite");
		}
		this.model = model;
		this.offsetPixels = offsetPixels;
	}

	@Override
	public void renderToBuffer(PoseStack poseStack,
	                           VertexConsumer buffer,
	                           int light,
	                           int overlay,
	                           int color) {
		// Pixels become block units by dividing by 16; for example, offsetPixels 2 with yScale 1
		// gives y = -0.125.
		Vector3f offset = new Vector3f(0, -this.offsetPixels * this.model.head.yScale / 16f, 0);
		// Rotating by the head's Z, Y and X angles makes the shift follow the head's tilt and
		// turn.
		offset.rotate(new Quaternionf().rotationZYX(this.model.head.zRot, this.model.head.yRot, this.model.head.xRot));
		poseStack.pushPose();
		// The finally block pops the pose even if rendering throws, keeping the stack balanced for
		// later draws.
		try {
			poseStack.translate(offset.x, offset.y, offset.z);
			this.model.renderToBuffer(poseStack, buffer, light, overlay, color);
		} finally {
			poseStack.popPose();
		}
	}
}
