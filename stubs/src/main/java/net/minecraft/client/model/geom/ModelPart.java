// Stand-in for Minecraft client: a posed part of an entity model, written from this project's calls; not the real API.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;

    /** Takes the other part's pose: position, rotation and scale. */
    public void copyFrom(ModelPart other) {
        x = other.x;
        y = other.y;
        z = other.z;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
    }

    /** Moves the pose to the part's pivot (in sixteenths of a block), turns it by the part's rotation (z, y, x) and scales it. */
    public void translateAndRotate(com.mojang.blaze3d.vertex.PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }
}
