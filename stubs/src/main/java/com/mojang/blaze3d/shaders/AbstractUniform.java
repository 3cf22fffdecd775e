// Stand-in for Mojang Blaze3D: a uniform's setters (this base ignores every value), written from this project's calls; not the real API.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class AbstractUniform {
    public void set(float x) { }
    public void set(float x, float y) { }
    public void set(float x, float y, float z) { }
    public void set(float x, float y, float z, float w) { }
    public void set(int x) { }
    public void set(int x, int y) { }
    public void set(float[] values) { }
    public void set(Vector3f v) { }
    public void set(Vector4f v) { }
    public void set(Matrix4f m) { }
}
