// Stand-in for Minecraft (Blaze3D): a mesh uploaded to the GPU (plain: nothing is uploaded or drawn), written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage {
        STATIC, DYNAMIC
    }

    private final Usage usage;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
    }

    public static void unbind() {
    }

    /** Takes the mesh and frees its memory (the stand-in uploads nothing). */
    public void upload(MeshData data) {
        data.close();
    }

    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public boolean isInvalid() {
        return closed;
    }

    public Usage usage() {
        return usage;
    }

    @Override
    public void close() {
        closed = true;
    }
}
