// Stand-in for Mojang Blaze3D: the fog's shape, written from this project's calls; not the real API.
package com.mojang.blaze3d.shaders;

public enum FogShape { SPHERE, CYLINDER }
