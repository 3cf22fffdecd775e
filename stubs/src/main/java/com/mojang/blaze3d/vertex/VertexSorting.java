// Stand-in for Mojang Blaze3D: the order quads are sorted in before upload, written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() { };
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() { };
}
