// Stand-in for Mojang Blaze3D: a growable native byte buffer for vertex data (plain: holds nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
