/*
 * Exposes a nullable casing model id through a model-data property, with a getter and a setter.
 */
package com.solraro.gadgetsandgizmos.lib.create.encasing;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

public interface CasingAppearance {
    ModelProperty<ResourceLocation> MODEL_PROPERTY = new ModelProperty<>();

    @Nullable
    ResourceLocation getCasingAppearance();

    void setCasingAppearance(@Nullable ResourceLocation appearance);
}
