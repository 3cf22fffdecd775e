// Stand-in for Catnip: the NeoForge platform services (fluid rendering), written from this project's calls; not the real API.
package net.createmod.catnip.platform;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.fluids.FluidStack;

public final class NeoForgeCatnipServices {
    public static final FluidRenderer FLUID_RENDERER = new FluidRenderer();

    private NeoForgeCatnipServices() {
    }

    /** Draws fluids (plain: nothing is drawn). */
    public static final class FluidRenderer {
        public void renderFluidBox(FluidStack fluid, float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                MultiBufferSource buffers, PoseStack poseStack, int light, boolean renderBottom, boolean invertGasses) {
        }
    }
}
