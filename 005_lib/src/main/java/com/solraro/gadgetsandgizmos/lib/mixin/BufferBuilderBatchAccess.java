/*
 * Exposes a BufferBuilder's vertex format, draw mode and current vertex count as read-only
 * accessors for code inspecting a buffer in progress.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface BufferBuilderBatchAccess {
    @Accessor("format") VertexFormat gadgetsngizmos$format();
    @Accessor("mode") VertexFormat.Mode gadgetsngizmos$mode();
    @Accessor("vertices") int gadgetsngizmos$vertices();
}
