// Stand-in for Mojang Blaze3D: a sink of vertices (the stand-in draws nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
