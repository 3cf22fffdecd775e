// Stand-in for Catnip: a baked model's vertices ready to be transformed, tinted and drawn (drawing is a no-op here), written from this project's calls; not the real API.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class SuperByteBuffer {
    private int color = 0xFFFFFFFF;
    private int light;
    private boolean diffuse = true;

    public SuperByteBuffer color(int color) {
        this.color = color;
        return this;
    }

    public SuperByteBuffer disableDiffuse() {
        diffuse = false;
        return this;
    }

    public SuperByteBuffer light(int light) {
        this.light = light;
        return this;
    }

    /** Draws the vertices into the consumer (nothing is drawn here). */
    public void renderInto(PoseStack poses, VertexConsumer consumer) {
    }
}
