// Stand-in for NeoForge: common quad transformers, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model;

import com.mojang.math.Transformation;
import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class QuadTransformers {
    /** Vertex data is 8 ints per vertex, the position in the first three (as float bits). */
    private static final int STRIDE = 8;

    private QuadTransformers() {
    }

    /** Moves every vertex position of the quad by the transformation (a new quad; the given one is kept). */
    public static IQuadTransformer applying(Transformation transformation) {
        Matrix4f matrix = transformation.getMatrix();
        return quad -> {
            int[] vertices = quad.getVertices().clone();
            for (int i = 0; i + 2 < vertices.length; i += STRIDE) {
                Vector3f p = new Vector3f(Float.intBitsToFloat(vertices[i]), Float.intBitsToFloat(vertices[i + 1]), Float.intBitsToFloat(vertices[i + 2]));
                matrix.transformPosition(p);
                vertices[i] = Float.floatToRawIntBits(p.x);
                vertices[i + 1] = Float.floatToRawIntBits(p.y);
                vertices[i + 2] = Float.floatToRawIntBits(p.z);
            }
            return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), quad.isShade());
        };
    }
}
