// Stand-in for Mojang Blaze3D: the render state front (plain: keeps the state the library reads back, draws nothing), written from this project's calls; not the real API.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.GlStateBackup;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static final float[] FOG_COLOR = {0f, 0f, 0f, 0f};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f modelView = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static float fogStart;
    private static float fogEnd = 1f;
    private static FogShape fogShape = FogShape.SPHERE;
    private static Supplier<ShaderInstance> shader = () -> null;

    private RenderSystem() {
    }

    /**
     * True on every thread and the asserts check nothing, where the game compares against the
     * render thread and the asserts throw off it.
     */
    public static boolean isOnRenderThread() { return true; }
    public static void assertOnRenderThread() { }
    public static void assertOnRenderThreadOrInit() { }
    /**
     * Runs the call at once on the caller's thread, where the game queues it for the render
     * thread.
     */
    public static void recordRenderCall(Runnable call) { call.run(); }

    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { }
    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcRgb,
            com.mojang.blaze3d.platform.GlStateManager.DestFactor dstRgb,
            com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcAlpha,
            com.mojang.blaze3d.platform.GlStateManager.DestFactor dstAlpha) { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthMask(boolean mask) { }
    public static void viewport(int x, int y, int width, int height) { }
    public static void bindTexture(int texture) { }
    public static void backupGlState(GlStateBackup backup) { }
    public static void restoreGlState(GlStateBackup backup) { }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }
    public static ShaderInstance getShader() { return shader.get(); }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }
    public static float[] getShaderColor() { return SHADER_COLOR; }

    /**
     * Stores the location's hashCode as the texture id, where the game resolves the location to a
     * loaded texture's id.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) { SHADER_TEXTURES[unit] = texture.hashCode(); }
    public static void setShaderTexture(int unit, int texture) { SHADER_TEXTURES[unit] = texture; }
    public static int getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }

    public static void setShaderFogStart(float start) { fogStart = start; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogShape(FogShape shape) { fogShape = shape; }
    public static FogShape getShaderFogShape() { return fogShape; }
    public static void setShaderFogColor(float r, float g, float b, float a) {
        FOG_COLOR[0] = r; FOG_COLOR[1] = g; FOG_COLOR[2] = b; FOG_COLOR[3] = a;
    }
    public static void setShaderFogColor(float r, float g, float b) { setShaderFogColor(r, g, b, 1f); }
    public static float[] getShaderFogColor() { return FOG_COLOR; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) {
        projection = new Matrix4f(matrix);
        sorting = vertexSorting;
    }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static VertexSorting getVertexSorting() { return sorting; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static Matrix4f getModelViewMatrix() { return modelView; }
    public static void applyModelViewMatrix() { modelView = new Matrix4f(MODEL_VIEW_STACK); }
}
