// Stand-in for Mojang Blaze3D: uploads and draws built meshes (plain: draws nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void invalidate() {
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }

    public static void draw(MeshData mesh) {
        mesh.close();
    }
}
