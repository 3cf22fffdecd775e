// Stand-in for Mojang Blaze3D: a shader uniform (holds its values; uploads nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class Uniform extends AbstractUniform {
    private final String name;
    private final int count;
    private final FloatBuffer floats;
    private final IntBuffer ints;

    /** A uniform of count values, float (type "float"/"matrix..") or int (type "int"). */
    public Uniform(String name, boolean integer, int count) {
        this.name = name;
        this.count = count;
        this.floats = integer ? null : FloatBuffer.allocate(count);
        this.ints = integer ? IntBuffer.allocate(count) : null;
    }

    public String getName() { return name; }
    public int getCount() { return count; }
    public FloatBuffer getFloatBuffer() { return floats; }
    private void put(float... values) {
        if (floats != null) {
            floats.position(0);
            floats.put(values, 0, Math.min(values.length, count));
            floats.position(0);
        } else {
            ints.position(0);
            for (int i = 0; i < Math.min(values.length, count); i++) ints.put((int) values[i]);
            ints.position(0);
        }
    }

    @Override public void set(float x) { put(x); }
    @Override public void set(float x, float y) { put(x, y); }
    @Override public void set(float x, float y, float z) { put(x, y, z); }
    @Override public void set(float x, float y, float z, float w) { put(x, y, z, w); }
    @Override public void set(int x) { put(x); }
    @Override public void set(int x, int y) { put(x, y); }
    @Override public void set(float[] values) { put(values); }
    @Override public void set(Vector3f v) { put(v.x, v.y, v.z); }
    @Override public void set(Vector4f v) { put(v.x, v.y, v.z, v.w); }
    @Override public void set(Matrix4f m) { put(m.get(new float[16])); }

    /**
     * Sends nothing, where the game uploads the stored values to the shader program.
     */
    public void upload() {
    }
}
