// Stand-in for Minecraft client: the view frustum (plain: sees everything), written from this project's calls; not the real API.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
