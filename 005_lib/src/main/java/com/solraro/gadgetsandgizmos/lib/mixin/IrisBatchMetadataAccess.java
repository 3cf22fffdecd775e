/*
 * Exposes five BufferBuilder fields as read-only getters: current block, render type and local x,
 * y and z position. remap = false keeps the field names exactly as written.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BufferBuilder.class, remap = false)
public interface IrisBatchMetadataAccess {

    @Accessor("currentBlock")
    int gadgetsngizmos$block();

    @Accessor("currentRenderType")
    byte gadgetsngizmos$renderType();

    @Accessor("currentLocalPosX")
    int gadgetsngizmos$localX();

    @Accessor("currentLocalPosY")
    int gadgetsngizmos$localY();

    @Accessor("currentLocalPosZ")
    int gadgetsngizmos$localZ();
}
