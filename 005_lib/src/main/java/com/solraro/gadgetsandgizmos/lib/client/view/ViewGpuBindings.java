/*
 * Snapshots a broad set of OpenGL binding and fixed-function state in field initializers and the
 * constructor, then writes it back in restore(). A caller builds the snapshot before code that may
 * change this state and calls restore() afterward on the same current context, since every query
 * and bind goes to the thread's current context. Optional features are detected once from
 * GLCapabilities; their queries are skipped when unsupported, leaving zeros or null, and restore()
 * skips them the same way. On restore, any captured texture, sampler, buffer or renderbuffer name
 * that is no longer live is replaced by 0.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.opengl.GLCapabilities;

/// Captures OpenGL bindings and state on construction so they can be put back
/// with restore().
final class ViewGpuBindings {
    private final GLCapabilities caps = GL.getCapabilities();
    /**
     * Each flag is true when either the core version or the matching ARB extension provides the
     * feature. The flags gate both the capture and the restore of the related state.
     */
    private final boolean samplersSupported = caps.OpenGL33 || caps.GL_ARB_sampler_objects;
    private final boolean storageSupported = caps.OpenGL43 || caps.GL_ARB_shader_storage_buffer_object;
    private final boolean imagesSupported = caps.OpenGL42 || caps.GL_ARB_shader_image_load_store;
    private final boolean indirectSupported = caps.OpenGL40 || caps.GL_ARB_draw_indirect;
    private final boolean computeSupported = caps.OpenGL43 || caps.GL_ARB_compute_shader;
    private final boolean clipSupported = caps.OpenGL45 || caps.GL_ARB_clip_control;
    private final boolean parameterSupported = caps.OpenGL46 || caps.GL_ARB_indirect_parameters;
    /**
     * textureTargets and textureBindings are parallel arrays: the binding queried at index i is
     * restored to the target at the same index, so their entries must stay in the same order.
     */
    private final int[] textureTargets = {
            GL46C.GL_TEXTURE_1D,
            GL46C.GL_TEXTURE_2D,
            GL46C.GL_TEXTURE_3D,
            GL46C.GL_TEXTURE_1D_ARRAY,
            GL46C.GL_TEXTURE_2D_ARRAY,
            GL46C.GL_TEXTURE_RECTANGLE,
            GL46C.GL_TEXTURE_CUBE_MAP,
            GL46C.GL_TEXTURE_BUFFER,
            GL46C.GL_TEXTURE_2D_MULTISAMPLE,
            GL46C.GL_TEXTURE_2D_MULTISAMPLE_ARRAY
    };
    private final int[] textureBindings = {
            GL46C.GL_TEXTURE_BINDING_1D,
            GL46C.GL_TEXTURE_BINDING_2D,
            GL46C.GL_TEXTURE_BINDING_3D,
            GL46C.GL_TEXTURE_BINDING_1D_ARRAY,
            GL46C.GL_TEXTURE_BINDING_2D_ARRAY,
            GL46C.GL_TEXTURE_BINDING_RECTANGLE,
            GL46C.GL_TEXTURE_BINDING_CUBE_MAP,
            GL46C.GL_TEXTURE_BINDING_BUFFER,
            GL46C.GL_TEXTURE_BINDING_2D_MULTISAMPLE,
            GL46C.GL_TEXTURE_BINDING_2D_MULTISAMPLE_ARRAY
    };
    /**
     * One row per combined texture image unit and one column per target, so every target's binding
     * on every unit is kept.
     */
    private final int[][] textures = new int[GL46C.glGetInteger(GL46C.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)][textureTargets.length];
    /**
     * Sampler object per unit, left as zeros when samplers are unsupported.
     */
    private final int[] samplers = new int[textures.length];
    private final Bindings uniforms = new Bindings(GL46C.GL_UNIFORM_BUFFER, GL46C.GL_UNIFORM_BUFFER_BINDING, GL46C.GL_UNIFORM_BUFFER_START, GL46C.GL_UNIFORM_BUFFER_SIZE, GL46C.GL_MAX_UNIFORM_BUFFER_BINDINGS);
    /**
     * Null when shader storage buffers are unsupported, which restore() checks before use.
     */
    private final Bindings storage = !storageSupported ? null : new Bindings(GL46C.GL_SHADER_STORAGE_BUFFER, GL46C.GL_SHADER_STORAGE_BUFFER_BINDING, GL46C.GL_SHADER_STORAGE_BUFFER_START, GL46C.GL_SHADER_STORAGE_BUFFER_SIZE, GL46C.GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS);
    /**
     * Six values per image unit in imageKeys order: name, level, layered, layer, access and
     * format. There are zero units when image load/store is unsupported, so both image loops do
     * nothing.
     */
    private final int[][] images = new int[imagesSupported ? GL46C.glGetInteger(GL46C.GL_MAX_IMAGE_UNITS) : 0][6];
    /**
     * Fourteen values in stencilKeys order: front function, reference, value mask, write mask and
     * the three stencil ops, then the same seven for the back face.
     */
    private final int[] stencil = new int[14];
    private final int[] capabilities = {
            GL46C.GL_RASTERIZER_DISCARD,
            GL46C.GL_DEPTH_CLAMP,
            GL46C.GL_PRIMITIVE_RESTART,
            GL46C.GL_PROGRAM_POINT_SIZE,
            GL46C.GL_FRAMEBUFFER_SRGB,
            GL46C.GL_POLYGON_OFFSET_POINT,
            GL46C.GL_POLYGON_OFFSET_LINE,
            GL46C.GL_POLYGON_OFFSET_FILL,
            GL46C.GL_COLOR_LOGIC_OP,
            GL46C.GL_SAMPLE_ALPHA_TO_COVERAGE,
            GL46C.GL_SAMPLE_ALPHA_TO_ONE,
            GL46C.GL_SAMPLE_COVERAGE,
            GL46C.GL_MULTISAMPLE
    };
    /**
     * enabled[i] records whether capabilities[i] was on.
     */
    private final boolean[] enabled = new boolean[capabilities.length];
    /**
     * One flag per clip distance the implementation supports, indexed from GL_CLIP_DISTANCE0.
     */
    private final boolean[] clipDistances = new boolean[GL46C.glGetInteger(GL46C.GL_MAX_CLIP_DISTANCES)];
    private final int restartIndex = GL46C.glGetInteger(GL46C.GL_PRIMITIVE_RESTART_INDEX);
    private final int pixelPack = GL46C.glGetInteger(GL46C.GL_PIXEL_PACK_BUFFER_BINDING);
    private final int pixelUnpack = GL46C.glGetInteger(GL46C.GL_PIXEL_UNPACK_BUFFER_BINDING);
    private final int copyRead = GL46C.glGetInteger(GL46C.GL_COPY_READ_BUFFER_BINDING);
    private final int copyWrite = GL46C.glGetInteger(GL46C.GL_COPY_WRITE_BUFFER_BINDING);
    private final int renderbuffer = GL46C.glGetInteger(GL46C.GL_RENDERBUFFER_BINDING);
    private final int cullFace = GL46C.glGetInteger(GL46C.GL_CULL_FACE_MODE);
    private final int frontFace = GL46C.glGetInteger(GL46C.GL_FRONT_FACE);
    /**
     * Filled by glGetIntegerv in the constructor, which writes up to two values.
     */
    private final int[] polygonMode = new int[2];
    /**
     * These stay 0 when their feature is missing, and restore() then leaves the matching binding
     * untouched.
     */
    private final int indirect = indirectSupported ? GL46C.glGetInteger(GL46C.GL_DRAW_INDIRECT_BUFFER_BINDING) : 0;
    private final int dispatch = computeSupported ? GL46C.glGetInteger(GL46C.GL_DISPATCH_INDIRECT_BUFFER_BINDING) : 0;
    private final int parameter = parameterSupported ? GL46C.glGetInteger(GL46C.GL_PARAMETER_BUFFER_BINDING) : 0;
    private final int origin = clipSupported ? GL46C.glGetInteger(GL46C.GL_CLIP_ORIGIN) : 0;
    private final int clipDepth = clipSupported ? GL46C.glGetInteger(GL46C.GL_CLIP_DEPTH_MODE) : 0;

    ViewGpuBindings() {
        // Reading per-unit texture bindings requires switching the active unit, so the caller's
        // active unit is saved and put back in finally, even if a query throws.
        int activeTexture = GL46C.glGetInteger(GL46C.GL_ACTIVE_TEXTURE);
        try {
            for (int unit = 0; unit < textures.length; unit++) {
                GL46C.glActiveTexture(GL46C.GL_TEXTURE0 + unit);
                for (int target = 0; target < textureBindings.length; target++) textures[unit][target] = GL46C.glGetInteger(textureBindings[target]);
                if (samplersSupported) samplers[unit] = GL46C.glGetInteger(GL46C.GL_SAMPLER_BINDING);
            }
        } finally {
            GL46C.glActiveTexture(activeTexture);
        }
        int[] imageKeys = {GL46C.GL_IMAGE_BINDING_NAME, GL46C.GL_IMAGE_BINDING_LEVEL, GL46C.GL_IMAGE_BINDING_LAYERED, GL46C.GL_IMAGE_BINDING_LAYER, GL46C.GL_IMAGE_BINDING_ACCESS, GL46C.GL_IMAGE_BINDING_FORMAT};
        for (int unit = 0; unit < images.length; unit++) {
            for (int key = 0; key < imageKeys.length; key++) images[unit][key] = GL46C.glGetIntegeri(imageKeys[key], unit);
        }
        int[] stencilKeys = {GL46C.GL_STENCIL_FUNC, GL46C.GL_STENCIL_REF, GL46C.GL_STENCIL_VALUE_MASK, GL46C.GL_STENCIL_WRITEMASK, GL46C.GL_STENCIL_FAIL, GL46C.GL_STENCIL_PASS_DEPTH_FAIL, GL46C.GL_STENCIL_PASS_DEPTH_PASS, GL46C.GL_STENCIL_BACK_FUNC, GL46C.GL_STENCIL_BACK_REF, GL46C.GL_STENCIL_BACK_VALUE_MASK, GL46C.GL_STENCIL_BACK_WRITEMASK, GL46C.GL_STENCIL_BACK_FAIL, GL46C.GL_STENCIL_BACK_PASS_DEPTH_FAIL, GL46C.GL_STENCIL_BACK_PASS_DEPTH_PASS};
        for (int key = 0; key < stencilKeys.length; key++) stencil[key] = GL46C.glGetInteger(stencilKeys[key]);
        for (int index = 0; index < capabilities.length; index++) enabled[index] = GL46C.glIsEnabled(capabilities[index]);
        for (int index = 0; index < clipDistances.length; index++) clipDistances[index] = GL46C.glIsEnabled(GL46C.GL_CLIP_DISTANCE0 + index);
        GL46C.glGetIntegerv(GL46C.GL_POLYGON_MODE, polygonMode);
    }

    void restore() {
        // Indexed uniform and storage bindings are restored first; Bindings.restore puts each
        // target's generic binding back after its indexed slots.
        uniforms.restore();
        if (storage != null) storage.restore();
        // The loop again switches units, so the active unit current at restore time is saved and
        // reinstated afterwards.
        int activeTexture = GL46C.glGetInteger(GL46C.GL_ACTIVE_TEXTURE);
        try {
            for (int unit = 0; unit < textures.length; unit++) {
                GL46C.glActiveTexture(GL46C.GL_TEXTURE0 + unit);
                for (int target = 0; target < textureTargets.length; target++) {
                    int texture = textures[unit][target];
                    // A texture deleted since capture is bound as 0 rather than by its stale name;
                    // a captured 0 always passes through.
                    GL46C.glBindTexture(textureTargets[target], texture == 0 || GL46C.glIsTexture(texture) ? texture : 0);
                }
                int sampler = samplers[unit];
                // The captured sampler is only rebound when samplers are supported, with the same
                // liveness check as textures.
                if (samplersSupported) GL46C.glBindSampler(unit, sampler == 0 || GL46C.glIsSampler(sampler) ? sampler : 0);
            }
        } finally {
            GL46C.glActiveTexture(activeTexture);
        }
        for (int unit = 0; unit < images.length; unit++) {
            int[] image = images[unit];
            int name = image[0];
            // The layered flag was captured as an integer and is turned back into a boolean.
            GL46C.glBindImageTexture(unit, name == 0 || GL46C.glIsTexture(name) ? name : 0, image[1], image[2] != 0, image[3], image[4], image[5]);
        }
        GL46C.glBindBuffer(GL46C.GL_PIXEL_PACK_BUFFER, retainedBuffer(pixelPack));
        GL46C.glBindBuffer(GL46C.GL_PIXEL_UNPACK_BUFFER, retainedBuffer(pixelUnpack));
        GL46C.glBindBuffer(GL46C.GL_COPY_READ_BUFFER, retainedBuffer(copyRead));
        GL46C.glBindBuffer(GL46C.GL_COPY_WRITE_BUFFER, retainedBuffer(copyWrite));
        GL46C.glBindRenderbuffer(GL46C.GL_RENDERBUFFER, renderbuffer == 0 || GL46C.glIsRenderbuffer(renderbuffer) ? renderbuffer : 0);
        if (indirectSupported) GL46C.glBindBuffer(GL46C.GL_DRAW_INDIRECT_BUFFER, retainedBuffer(indirect));
        if (computeSupported) GL46C.glBindBuffer(GL46C.GL_DISPATCH_INDIRECT_BUFFER, retainedBuffer(dispatch));
        if (parameterSupported) GL46C.glBindBuffer(GL46C.GL_PARAMETER_BUFFER, retainedBuffer(parameter));
        if (clipSupported) GL46C.glClipControl(origin, clipDepth);
        // Each capability and clip distance is explicitly enabled or disabled to match the
        // snapshot, whatever its current state.
        for (int index = 0; index < capabilities.length; index++) enable(capabilities[index], enabled[index]);
        for (int index = 0; index < clipDistances.length; index++) enable(GL46C.GL_CLIP_DISTANCE0 + index, clipDistances[index]);
        GL46C.glPrimitiveRestartIndex(restartIndex);
        GL46C.glCullFace(cullFace);
        GL46C.glFrontFace(frontFace);
        GL46C.glPolygonMode(GL46C.GL_FRONT_AND_BACK, polygonMode[0]);
        // Front then back stencil state: function, reference and value mask come from indices 0 to
        // 2 (7 to 9), the write mask from 3 (10), and the fail, depth-fail and pass ops from 4 to
        // 6 (11 to 13).
        GL46C.glStencilFuncSeparate(GL46C.GL_FRONT, stencil[0], stencil[1], stencil[2]);
        GL46C.glStencilMaskSeparate(GL46C.GL_FRONT, stencil[3]);
        GL46C.glStencilOpSeparate(GL46C.GL_FRONT, stencil[4], stencil[5], stencil[6]);
        GL46C.glStencilFuncSeparate(GL46C.GL_BACK, stencil[7], stencil[8], stencil[9]);
        GL46C.glStencilMaskSeparate(GL46C.GL_BACK, stencil[10]);
        GL46C.glStencilOpSeparate(GL46C.GL_BACK, stencil[11], stencil[12], stencil[13]);
    }

    /// Keeps a buffer id only while it still names a live buffer.
    private static int retainedBuffer(int buffer) {
        return buffer == 0 || GL46C.glIsBuffer(buffer) ? buffer : 0;
    }

    private static void enable(int state, boolean value) {
        if (value) GL46C.glEnable(state);
        else GL46C.glDisable(state);
    }

    /**
     * Holds every indexed binding of one indexed buffer target with its offset and size, plus that
     * target's generic binding.
     */
    private static final class Bindings {
        private final int target;
        private final int generic;
        private final int[] ids;
        private final long[] starts;
        private final long[] sizes;

        /**
         * generic, start, size and maximum are query enums. The generic parameter is used once to
         * read the generic binding, which is stored in the field of the same name. Inside the loop
         * it serves as the indexed query, because the parameter shadows the field.
         */
        private Bindings(int target, int generic, int start, int size, int maximum) {
            this.target = target;
            this.generic = GL46C.glGetInteger(generic);
            // The slot count is the implementation's maximum number of bindings for this target.
            ids = new int[GL46C.glGetInteger(maximum)];
            starts = new long[ids.length];
            sizes = new long[ids.length];
            for (int binding = 0; binding < ids.length; binding++) {
                ids[binding] = GL46C.glGetIntegeri(generic, binding);
                starts[binding] = GL46C.glGetInteger64i(start, binding);
                sizes[binding] = GL46C.glGetInteger64i(size, binding);
            }
        }

        private void restore() {
            for (int binding = 0; binding < ids.length; binding++) {
                int id = retainedBuffer(ids[binding]);
                // GL reports a size of 0 for a whole-buffer binding made with glBindBufferBase,
                // and glBindBufferRange does not accept a size of 0. Such slots and empty slots
                // are therefore rebound with glBindBufferBase, while the others get their exact
                // offset and size back.
                if (id == 0 || sizes[binding] == 0) GL46C.glBindBufferBase(target, binding, id);
                else GL46C.glBindBufferRange(target, binding, id, starts[binding], sizes[binding]);
            }
            // Indexed binds also replace the target's generic binding, so it is restored only
            // after the loop.
            GL46C.glBindBuffer(target, retainedBuffer(generic));
        }
    }
}
