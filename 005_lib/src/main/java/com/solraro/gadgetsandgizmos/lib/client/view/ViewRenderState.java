/*
 * Snapshots the vanilla render state a scene render changes (GL state tracked by GlStateBackup,
 * projection and vertex sorting, the model-view matrix, shader colour and the framebuffer
 * bindings) and hands back a Runnable that puts it all back. Run the Runnable on the render thread
 * after the work, once.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import net.neoforged.neoforge.client.GlStateBackup;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderTargets;

import org.joml.Matrix4f;

/** Vanilla render state saved around a scene render. */
final class ViewRenderState {
    private ViewRenderState() {}

    static Runnable save() {
        GlStateBackup gl = new GlStateBackup();
        RenderSystem.backupGlState(gl);
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        float[] color = RenderSystem.getShaderColor().clone();
        Runnable bindings = SceneRenderTargets.saveBindings();
        return () -> {
            // Framebuffers first, so the state restored after applies to the framebuffer in use.
            bindings.run();
            RenderSystem.restoreGlState(gl);
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.getModelViewStack().set(modelView);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        };
    }
}
