// Stand-in for Create: draws parts of an item model inside a custom item renderer (plain: nothing is drawn), written from this project's calls; not the real API.
package com.simibubi.create.foundation.item.render;

import net.minecraft.client.resources.model.BakedModel;

public class PartialItemModelRenderer {
    /** Draws the model with the light (nothing is drawn in the stand-in). */
    public void render(BakedModel model, int light) {
    }

    public void render(BakedModel model, net.minecraft.client.renderer.RenderType type, int light) {
    }
}
