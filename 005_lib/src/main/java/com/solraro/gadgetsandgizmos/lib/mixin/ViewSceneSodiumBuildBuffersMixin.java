/*
 * Rewrites the int capacity passed to each ChunkMeshBufferBuilder constructed inside
 * ChunkBuildBuffers' constructor. The requested value and the current capture flag go to
 * SceneRenderResources.initialMeshVertices, and its return value is used instead.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderResources;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Adjusts the initial vertex capacity of Sodium's chunk mesh buffers, depending on whether a view
 * capture is in progress.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers",
        remap = false)
public abstract class ViewSceneSodiumBuildBuffersMixin {
    /**
     * index = 1 selects the int, the second of the builder constructor's ChunkVertexType and int
     * parameters. The capture flag is read when a ChunkBuildBuffers is built, so the chosen
     * capacity is fixed at construction time.
     */
    @ModifyArg(method = "<init>", index = 1, remap = false, require = 0,
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/builder/ChunkMeshBufferBuilder;<init>(Lnet/caffeinemc/mods/sodium/client/render/chunk/vertex/format/ChunkVertexType;I)V"))
    private int captureInitialVertices(int requested) {
        return SceneRenderResources.initialMeshVertices(requested,
                ViewSceneRenderer.isCapturing());
    }
}
