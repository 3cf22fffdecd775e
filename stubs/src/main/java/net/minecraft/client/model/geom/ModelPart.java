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
}
