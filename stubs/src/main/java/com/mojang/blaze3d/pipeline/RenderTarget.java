// Stand-in for Blaze3D: a framebuffer (plain: none), written from this project's calls; not the real API.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
