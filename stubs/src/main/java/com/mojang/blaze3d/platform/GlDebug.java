// Stand-in for Blaze3D: the OpenGL debug message log, written from this project's calls; not the real API.
package com.mojang.blaze3d.platform;

public class GlDebug {
    private static void printDebugLog(int source, int type, int id, int severity, int length, long message, long userParam) {
    }
}
