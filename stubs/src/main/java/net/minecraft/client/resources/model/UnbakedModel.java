// Stand-in for Minecraft client: a model read from JSON, before baking, written from this project's calls; not the real API.
package net.minecraft.client.resources.model;

import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public interface UnbakedModel {
    /** Links the model to its parents, looked up by id. */
    void resolveParents(Function<ResourceLocation, UnbakedModel> models);
}
