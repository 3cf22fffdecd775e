// Stand-in for Mojang math: an affine transformation held as a matrix, written from this project's calls; not the real API.
package com.mojang.math;

import org.joml.Matrix4f;

public final class Transformation {
    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    /** The transformation that changes nothing. */
    public static Transformation identity() {
        return new Transformation(null);
    }

    public boolean isIdentity() {
        return matrix.equals(new Matrix4f());
    }

    /** This transformation followed by the other: this matrix times the other's. */
    public Transformation compose(Transformation other) {
        return new Transformation(new Matrix4f(matrix).mul(other.matrix));
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }
}
