/*
 * Captures OpenGL state that LOD rendering can disturb and puts it back afterwards. save builds a
 * snapshot by querying the current context in the constructor, and it returns a Runnable that
 * restores it. The caller runs save before its own GL work and the Runnable after that work. Reads
 * and restores are gated by the same capability flags, so each piece of state is touched only when
 * the context supports it. restore rebinds buffers, image unit 0, clip control, samplers and
 * stencil settings, and runs the ViewRenderState snapshot last.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;
import org.lwjgl.opengl.GL46;

/** Snapshots stencil, sampler, clip, buffer and image bindings and restores them, then the vanilla snapshot. */
final class ViewLodGpuState {
    /**
     * Initialised before the constructor body runs, so the vanilla snapshot is taken first and, in
     * restore, applied last.
     */
    private final Runnable vanilla = ViewRenderState.save();
    /**
     * Capability flags are fixed at capture time, and restore checks the same flags, so it never
     * sets state that was not read.
     */
    private final boolean samplerObjects = GL.getCapabilities().OpenGL33;
    private final boolean compute = GL.getCapabilities().OpenGL43;
    private final boolean clip = GL.getCapabilities().OpenGL45;
    /**
     * Indexed slots covered are storage binding points 0–9, uniform binding points 0–3 and sampler
     * units 0–11; higher slots are neither saved nor restored.
     */
    private final int[] storage = new int[10], uniforms = new int[4], samplers = new int[12];
    private final long[] storageStart = new long[10], storageSize = new long[10];
    private final long[] uniformStart = new long[4], uniformSize = new long[4];
    /**
     * Fourteen stencil values in the order of the enums array below. restore reads indices 0–6 as
     * front func, ref, value mask, write mask and three ops, and 7–13 as the same for the back
     * face.
     */
    private final int[] stencil = new int[14];
    private int indirect, dispatch, parameter, uniformBuffer, storageBuffer;
    private int image, imageLevel, imageLayer, imageAccess, imageFormat;
    private boolean imageLayered;
    private int origin, clipDepth;

    private ViewLodGpuState() {
        int[] enums = {GL11.GL_STENCIL_FUNC, GL11.GL_STENCIL_REF, GL11.GL_STENCIL_VALUE_MASK,
                GL11.GL_STENCIL_WRITEMASK, GL11.GL_STENCIL_FAIL, GL11.GL_STENCIL_PASS_DEPTH_FAIL,
                GL11.GL_STENCIL_PASS_DEPTH_PASS, GL20.GL_STENCIL_BACK_FUNC, GL20.GL_STENCIL_BACK_REF,
                GL20.GL_STENCIL_BACK_VALUE_MASK, GL20.GL_STENCIL_BACK_WRITEMASK,
                GL20.GL_STENCIL_BACK_FAIL, GL20.GL_STENCIL_BACK_PASS_DEPTH_FAIL,
                GL20.GL_STENCIL_BACK_PASS_DEPTH_PASS};
        for (int i = 0; i < enums.length; i++) stencil[i] = GL11.glGetInteger(enums[i]);
        // Sampler bindings are read only when sampler objects (OpenGL 3.3) are available.
        if (samplerObjects) {
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            for (int i = 0; i < samplers.length; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            GL13.glActiveTexture(active);
        }
        if (clip) {
            origin = GL11.glGetInteger(GL45.GL_CLIP_ORIGIN);
            clipDepth = GL11.glGetInteger(GL45.GL_CLIP_DEPTH_MODE);
        }
        // Everything below, including the uniform buffer ranges, is captured only on OpenGL 4.3
        // contexts.
        if (!compute) return;
        read(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, GL43.GL_SHADER_STORAGE_BUFFER_START,
                GL43.GL_SHADER_STORAGE_BUFFER_SIZE, storage, storageStart, storageSize);
        read(GL31.GL_UNIFORM_BUFFER_BINDING, GL31.GL_UNIFORM_BUFFER_START,
                GL31.GL_UNIFORM_BUFFER_SIZE, uniforms, uniformStart, uniformSize);
        // The generic, non-indexed bindings are captured separately from the indexed slots.
        storageBuffer = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        uniformBuffer = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
        indirect = GL11.glGetInteger(GL40.GL_DRAW_INDIRECT_BUFFER_BINDING);
        dispatch = GL11.glGetInteger(GL43.GL_DISPATCH_INDIRECT_BUFFER_BINDING);
        // The parameter buffer binding exists only from OpenGL 4.6.
        if (GL.getCapabilities().OpenGL46) parameter = GL11.glGetInteger(GL46.GL_PARAMETER_BUFFER_BINDING);
        // Only image unit 0 is captured.
        image = GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_NAME, 0);
        imageLevel = GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LEVEL, 0);
        imageLayer = GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LAYER, 0);
        imageLayered = GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LAYERED, 0) != 0;
        imageAccess = GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_ACCESS, 0);
        imageFormat = GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_FORMAT, 0);
    }

    /**
     * Each call queries the context immediately, so it must run on the thread holding the GL
     * context, before the state is changed.
     */
    static Runnable save() { var state = new ViewLodGpuState(); return state::restore; }

    /**
     * Fills ids, starts and sizes for every slot of the given indexed target, using 64-bit queries
     * for offset and size.
     */
    private static void read(int binding, int start, int size, int[] ids, long[] starts, long[] sizes) {
        for (int i = 0; i < ids.length; i++) {
            ids[i] = GL30.glGetIntegeri(binding, i);
            starts[i] = GL32.glGetInteger64i(start, i);
            sizes[i] = GL32.glGetInteger64i(size, i);
        }
    }

    private static void bind(int target, int[] ids, long[] starts, long[] sizes) {
        for (int i = 0; i < ids.length; i++) {
            // A slot bound with a range reports a non-zero size and is rebound with that same
            // range. An unbound slot (id 0) or one bound whole (size 0) goes through
            // glBindBufferBase, which also clears the slot when the id is 0.
            if (ids[i] != 0 && sizes[i] != 0) GL30.glBindBufferRange(target, i, ids[i], starts[i], sizes[i]);
            else GL30.glBindBufferBase(target, i, ids[i]);
        }
    }

    private void restore() {
        if (compute) {
            bind(GL43.GL_SHADER_STORAGE_BUFFER, storage, storageStart, storageSize);
            bind(GL31.GL_UNIFORM_BUFFER, uniforms, uniformStart, uniformSize);
            // Generic bindings are restored after the indexed binds, because glBindBufferBase and
            // glBindBufferRange also replace the generic binding.
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, storageBuffer);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniformBuffer);
            GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, indirect);
            GL15.glBindBuffer(GL43.GL_DISPATCH_INDIRECT_BUFFER, dispatch);
            if (GL.getCapabilities().OpenGL46) GL15.glBindBuffer(GL46.GL_PARAMETER_BUFFER, parameter);
            GL42.glBindImageTexture(0, image, imageLevel, imageLayered, imageLayer, imageAccess, imageFormat);
        }
        // Clip origin and depth mode are restored only on OpenGL 4.5 contexts.
        if (clip) GL45.glClipControl(origin, clipDepth);
        if (samplerObjects) for (int i = 0; i < samplers.length; i++) GL33.glBindSampler(i, samplers[i]);
        // Front and back faces are restored separately, since each was captured with its own
        // stencil settings.
        GL20.glStencilFuncSeparate(GL11.GL_FRONT, stencil[0], stencil[1], stencil[2]);
        GL20.glStencilMaskSeparate(GL11.GL_FRONT, stencil[3]);
        GL20.glStencilOpSeparate(GL11.GL_FRONT, stencil[4], stencil[5], stencil[6]);
        GL20.glStencilFuncSeparate(GL11.GL_BACK, stencil[7], stencil[8], stencil[9]);
        GL20.glStencilMaskSeparate(GL11.GL_BACK, stencil[10]);
        GL20.glStencilOpSeparate(GL11.GL_BACK, stencil[11], stencil[12], stencil[13]);
        // The vanilla snapshot runs last, so any state it also covers ends up at its own saved
        // values.
        vanilla.run();
    }
}
