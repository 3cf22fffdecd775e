// Stand-in for Minecraft client: the fog colour of the frame, written from this project's calls; not the real API.
package net.minecraft.client.renderer;

public class FogRenderer {
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;
    private static int targetBiomeFog = -1;
    private static int previousBiomeFog = -1;
    private static long biomeChangedTime = -1L;
}
