// Stand-in for Minecraft client: the baked entity model layers, written from this project's calls; not the real API.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    /** The root part of a model layer (the stand-in has no layer definitions, so an empty part). */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart();
    }
}
