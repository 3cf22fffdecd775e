// Stand-in for Mojang Blaze3D: built vertex data ready to draw (plain: holds nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    @Override
    public void close() {
    }
}
