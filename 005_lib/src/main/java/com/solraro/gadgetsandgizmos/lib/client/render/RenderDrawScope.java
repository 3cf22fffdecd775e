/*
 * Saves and restores GL and RenderSystem state around immediate drawing, with nesting tracked per
 * thread. enter() opens a scope. Only the outermost scope snapshots state, when it is created, and
 * its close() puts that state back. Inner scopes only hand the active slot back to their parent on
 * close, so scopes are expected to close in reverse order of opening.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.solraro.gadgetsandgizmos.lib.mixin.ViewSceneRenderSystemAccess;
import com.solraro.gadgetsandgizmos.lib.mixin.ViewSceneShaderAccess;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Bounds one immediate draw window. The outermost scope saves GL and RenderSystem state that GlStateBackup
 * does not cover (texture units, VAO/VBO bindings, the current program and shader, projection/modelview,
 * shader color and fog) and restores it on close; nested scopes defer to the outermost one. */
public final class RenderDrawScope implements AutoCloseable {
    /**
     * Innermost open scope on the current thread.
     */
    private static final ThreadLocal<RenderDrawScope> ACTIVE = new ThreadLocal<>();
    /**
     * Field initializers run before the constructor body, so parent is the scope that was active
     * before this one registers itself.
     */
    private final RenderDrawScope parent = ACTIVE.get();
    private final State state = parent == null ? new State() : null;
    private boolean closed;

    private RenderDrawScope() { ACTIVE.set(this); }

    public static RenderDrawScope enter() { return new RenderDrawScope(); }

    /**
     * Repeated close calls do nothing. The active slot is reset even if restoring throws.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        try { if (state != null) state.restore(); }
        finally {
            if (parent == null) ACTIVE.remove();
            else ACTIVE.set(parent);
        }
    }

    /**
     * Fields are read in declaration order before the constructor body runs, so the active-unit
     * values are taken before the unit loop changes them.
     */
    private static final class State {
        private final GlStateBackup gl = new GlStateBackup();
        private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int cachedProgram = ViewSceneShaderAccess.gadgetsngizmos$getProgram();
        private final ShaderInstance applied = ViewSceneShaderAccess.gadgetsngizmos$getShader();
        private final ShaderInstance shader = RenderSystem.getShader();
        /**
         * The GlStateManager cache and the real GL active unit are kept separately, since they can
         * disagree, and each is restored as it was.
         */
        private final int activeTexture = GlStateManager._getActiveTexture();
        private final int actualTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        /**
         * Raw 2D texture bindings for units 0 through 11.
         */
        private final int[] textures = new int[12];
        private final int[] shaderTextures = ViewSceneRenderSystemAccess.gadgetsngizmos$textures().clone();
        private final float[] color = RenderSystem.getShaderColor().clone();
        private final float[] fog = RenderSystem.getShaderFogColor().clone();
        private final float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        private final FogShape fogShape = RenderSystem.getShaderFogShape();
        private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        private final Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        private final VertexSorting sorting = RenderSystem.getVertexSorting();

        private State() {
            RenderSystem.backupGlState(gl);
            // Switches both the cache and GL to each unit, so the query reads that unit and the
            // cache stays in step with GL.
            for (int unit = 0; unit < textures.length; ++unit) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            }
            GlStateManager._activeTexture(activeTexture); GL13.glActiveTexture(actualTexture);
            // Clears the uploader's cached buffer and unbinds the vertex array, so the first draw
            // inside the scope binds its own.
            BufferUploader.invalidate(); GlStateManager._glBindVertexArray(0);
        }

        private void restore() {
            // GlStateBackup is restored first and the RenderSystem values next. Texture units are
            // then rebound through both GL and the GlStateManager cache, with the program and
            // buffer bindings last.
            RenderSystem.restoreGlState(gl);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderFogColor(fog[0], fog[1], fog[2], fog[3]);
            RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd); RenderSystem.setShaderFogShape(fogShape);
            RenderSystem.setShader(() -> shader);
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.getModelViewStack().set(modelView); RenderSystem.applyModelViewMatrix();
            for (int unit = 0; unit < shaderTextures.length; ++unit) RenderSystem.setShaderTexture(unit, shaderTextures[unit]);
            for (int unit = 0; unit < textures.length; ++unit) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[unit]);
                GlStateManager._bindTexture(textures[unit]);
            }
            GlStateManager._activeTexture(activeTexture); GL13.glActiveTexture(actualTexture);
            // Puts back the shader program cache through the accessor before binding the saved
            // program, so the cache and the bound program agree again.
            ViewSceneShaderAccess.gadgetsngizmos$setProgram(cachedProgram); ViewSceneShaderAccess.gadgetsngizmos$setShader(applied);
            GlStateManager._glUseProgram(program);
            BufferUploader.invalidate();
            // Saved VAO/VBO names may have been deleted meanwhile; fall back to 0 then.
            GlStateManager._glBindVertexArray(vertexArray != 0 && !GL30.glIsVertexArray(vertexArray) ? 0 : vertexArray);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer != 0 && !GL15.glIsBuffer(arrayBuffer) ? 0 : arrayBuffer);
        }
    }
}
