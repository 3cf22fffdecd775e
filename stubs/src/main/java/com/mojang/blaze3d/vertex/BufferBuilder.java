// Stand-in for Mojang Blaze3D: fills vertex data of a format and mode (plain: counts vertices, keeps nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    /** The built mesh, or null when no vertex was added. */
    public MeshData build() {
        return vertices == 0 ? null : new MeshData();
    }
}
