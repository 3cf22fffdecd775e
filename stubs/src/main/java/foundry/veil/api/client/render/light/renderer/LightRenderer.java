// Stand-in for Veil: the deferred light renderer (plain: draws nothing), written from this project's calls; not the real API.
package foundry.veil.api.client.render.light.renderer;

import net.minecraft.resources.ResourceLocation;

public class LightRenderer {
    private static final ResourceLocation BUFFER_ID = ResourceLocation.fromNamespaceAndPath("veil", "lights");

    /** Draws the lights; false when nothing was drawn. */
    public boolean render() {
        return false;
    }
}
