/*
 * Reads and sets a belt's nullable casing material identifier.
 */
package com.solraro.gadgetsandgizmos.lib.create.encasing;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface CustomBeltCasing {

    @Nullable ResourceLocation getCasingMaterial();

    void setCasingMaterial(@Nullable ResourceLocation material);

}
