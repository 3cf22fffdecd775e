/*
 * Draws metaball-style exhaust plumes as box-shaped quads for a custom shader, packing per-draw
 * data into vertex attributes and two shared textures. The render overloads sample a gradient into
 * a 32-colour Palette and hand it to PlumeRenderQueue, which later calls draw. draw takes a row in
 * the colour texture (identical palettes share a row through COLOR_CACHE), may write merged-field
 * data into the same row of a float texture, and emits six faces into one of two render types.
 * When a batch ends, the shader state runs prepareShader, which uploads the colour rows and any
 * new field rows and binds depth, colour and field textures to units 0, 1 and 2. beginFrame must
 * run each frame to reset the row counters, registerShader discards all textures and cached rows
 * on reload, and extending RenderStateShard gives createType its protected shards.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solraro.gadgetsandgizmos.lib.color.ColorGradient;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.DoubleToIntFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Drawing and batching for metaball plumes; world emitters are handed to {@link PlumeRenderQueue}.
 */
public final class MetaballPlumeRenderer extends RenderStateShard {
    /**
     * Plume styles. {@code AFTERBURNER} is flagged to the shader through the x component of the
     * vertex normal.
     */
    public enum Profile {
        ION,
        AFTERBURNER
    }

    /**
     * How the plume composites onto the framebuffer. {@code DEFAULT} resolves per profile
     * (ION -> ADDITIVE, AFTERBURNER -> SCREEN).
     */
    public enum BlendMode {
        DEFAULT,
        ADDITIVE,
        SCREEN;

        public BlendMode resolve(Profile profile) {
            // Only DEFAULT depends on the profile: DEFAULT.resolve(AFTERBURNER) gives SCREEN,
            // while an explicit ADDITIVE stays ADDITIVE whatever the profile.
            return this == DEFAULT ? (profile == Profile.ION ? ADDITIVE : SCREEN) : this;
        }
    }

    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "metaball_plume");
    /**
     * Corner indices of the six box faces, four per quad. Bit 0 of a corner picks the minus or
     * plus side along right, bit 1 along up, and bit 2 whether it sits at the plume start or at
     * its length along the axis, so corner 7 is the far plus-right, plus-up corner.
     */
    private static final int[][] FACES = {
        {0, 2, 3, 1},
        {4, 5, 7, 6},
        {0, 4, 6, 2},
        {1, 3, 7, 5},
        {0, 1, 5, 4},
        {2, 6, 7, 3},};
    /**
     * Filled by prepareShader with the GL viewport (x, y, width, height) and passed on as
     * ScreenOrigin and SceneSize.
     */
    private static final int[] VIEWPORT = new int[4];
    // One texture row per distinct palette.
    private static final int COLOR_SAMPLES = 32, COLOR_ROWS = 2048;
    /**
     * Palette texture, COLOR_SAMPLES wide and COLOR_ROWS tall, created by draw on first use.
     * colorRows counts the rows handed out since the last reset, and prepareShader uploads exactly
     * that many rows.
     */
    private static DynamicTexture colors;
    private static int colorRows;
    private static final int FIELD_PIXELS = 64;
    /**
     * CPU copy of the field texture: FIELD_PIXELS RGBA float pixels for every possible palette
     * row, so a draw's field data always sits at the same row index as its palette.
     */
    private static final FloatBuffer FIELD_DATA = BufferUtils.createFloatBuffer(FIELD_PIXELS * COLOR_ROWS * 4);
    /**
     * GL name of the field texture, 0 until uploadFields creates it. fieldRows is one past the
     * highest row holding field data; uploadedFieldRows is how many of those rows have already
     * been sent.
     */
    private static int fieldTexture;
    private static int fieldRows;
    private static int uploadedFieldRows;
    /**
     * Maps palette content to its texture row. Only palettes drawn without merged fields are
     * entered, because a row carrying field data belongs to a single draw.
     */
    private static final Map<Palette, Integer> COLOR_CACHE = new HashMap<>();
    private static ShaderInstance shader;
    /**
     * Colour becomes src*srcAlpha + dst, while destination alpha is kept as it is (ZERO, ONE for
     * alpha).
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
        new RenderStateShard.TransparencyStateShard("plume_additive", () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        }, () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
    /**
     * Screen-style blend: colour becomes src + dst*(1 - src), which brightens without passing 1
     * for inputs in 0..1. Destination alpha is again left unchanged.
     */
    private static final RenderStateShard.TransparencyStateShard EMISSIVE =
        new RenderStateShard.TransparencyStateShard("plume_screen", () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        }, () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
    /**
     * draw picks between these two from the resolved blend mode, not from the profile.
     */
    private static final RenderType TYPE = createType("gadgetsngizmos_metaball_plume", ADDITIVE);
    private static final RenderType AFTERBURNER_TYPE = createType("gadgetsngizmos_afterburner_plume", EMISSIVE);

    private static RenderType createType(String name, RenderStateShard.TransparencyStateShard blend) {
        // Quads in the NEW_ENTITY format with no culling, no depth test and colour-only writes.
        // The shader state calls prepareShader whenever a batch of this type is set up, and that
        // call uploads the textures.
        return RenderType.create(
            name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 8192, false, false,
            RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(MetaballPlumeRenderer::prepareShader))
                .setTransparencyState(blend).setCullState(NO_CULL).setDepthTestState(NO_DEPTH_TEST)
                .setWriteMaskState(COLOR_WRITE).setOutputState(MAIN_TARGET).createCompositeState(false));
    }

    private MetaballPlumeRenderer() {
        super("metaball_plume", () -> {
        }, () -> {
        });
    }

    /**
     * Gives each type its own buffer, which flush then ends by type.
     */
    public static void registerBuffer(RegisterRenderBuffersEvent evt) {
        evt.registerRenderBuffer(TYPE);
        evt.registerRenderBuffer(AFTERBURNER_TYPE);
    }

    public static void beginFrame() {
        // Each frame starts by clearing the previous frame's palette and field rows.
        colorRows = 0;
        fieldRows = 0;
        uploadedFieldRows = 0;
        COLOR_CACHE.clear();
        // The queue resets its own per-frame state after the row counters. Texture contents are
        // not cleared; stale rows are overwritten as their indices are handed out again.
        PlumeRenderQueue.beginFrame();
    }

    /**
     * Runs on shader reload. It drops the old shader, the queue's resources and both textures,
     * then resets every counter and the cache. draw skips all work while shader is null, until the
     * callback stores the new instance.
     */
    public static void registerShader(RegisterShadersEvent evt) throws IOException {
        shader = null;
        PlumeRenderQueue.release();
        if (colors != null) colors.close();
        if (fieldTexture != 0) GlStateManager._deleteTexture(fieldTexture);
        fieldTexture = 0;
        colors = null;
        colorRows = 0;
        fieldRows = 0;
        uploadedFieldRows = 0;
        COLOR_CACHE.clear();
        // The ShaderInstance is built inside the lambda, and the shader field is assigned only
        // through the registration callback.
        OptionalShaderRegistration.register(SHADER_ID, () -> evt.registerShader(
            new ShaderInstance(evt.getResourceProvider(), SHADER_ID, DefaultVertexFormat.NEW_ENTITY),
            value -> shader = value));
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, Vec3 origin, Vec3 direction,
        float length, float radius, int color, int tailColor, float opacity, float time, boolean metaballs) {
        // Two-colour form: progress 0 gives color, progress 1 gives tailColor, and values in
        // between give ColorGradient.blend of the two.
        render(pose, buffers, origin, direction, length, radius,
            progress -> ColorGradient.blend(color, tailColor, (float) progress),
            opacity, time, metaballs);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, Vec3 origin, Vec3 direction,
        float length, float radius, DoubleToIntFunction gradient, float opacity, float time, boolean metaballs) {
        // Defaults to the ION profile.
        render(pose, buffers, origin, direction, length, radius, gradient, opacity, time, metaballs, Profile.ION);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, Vec3 origin, Vec3 direction,
        float length, float radius, DoubleToIntFunction gradient, float opacity, float time, boolean metaballs,
        Profile profile) {
        // The gradient is sampled into a Palette at this point, and the queue receives the current
        // top pose matrix.
        PlumeRenderQueue.submit(pose.last().pose(), origin, direction, length, radius,
            palette(gradient), opacity, time, metaballs, profile);
    }

    /**
     * Submits the world-space emitter keyed by {@code owner}; a non-finite {@code time} is ignored.
     */
    public static void submitWorld(Object owner, ClientLevel level, Vec3 origin, Vec3 direction,
                                   float power, float reach, float radius, DoubleToIntFunction gradient,
                                   float opacity, double time, boolean metaballs, Profile profile,
                                   BiPredicate<Vec3, Vec3> blocked) {
        if (!Double.isFinite(time)) return;
        submitWorld(owner, level, origin, direction, power, reach, radius, gradient, opacity, metaballs, profile, blocked);
    }

    public static void submitWorld(Object owner, ClientLevel level, Vec3 origin, Vec3 direction,
                                   float power, float reach, float radius, DoubleToIntFunction gradient,
                                   float opacity, boolean metaballs, Profile profile,
                                   BiPredicate<Vec3, Vec3> blocked) {
        // DEFAULT = each profile's own blend decision.
        submitWorld(owner, level, origin, direction, power, reach, radius, gradient, opacity, metaballs, profile,
            BlendMode.DEFAULT, blocked);
    }

    public static void submitWorld(Object owner, ClientLevel level, Vec3 origin, Vec3 direction,
                                   float power, float reach, float radius, DoubleToIntFunction gradient,
                                   float opacity, boolean metaballs, Profile profile, BlendMode blend,
                                   BiPredicate<Vec3, Vec3> blocked) {
        // Blend is resolved here, so the queue always receives ADDITIVE or SCREEN, never DEFAULT.
        PlumeRenderQueue.submitWorld(owner, level, origin, direction, power, reach, radius,
            gradient, opacity, metaballs, profile, blend.resolve(profile), blocked);
    }

    /** Stops the world emitter keyed by {@code owner}. */
    public static void stopEmitter(Object owner) {
        PlumeRenderQueue.stop(owner);
    }

    /**
     * Like {@code submitWorld}, but the plume is clipped by {@code clipper}; {@code blend} resolves
     * the same way.
     */
    public static void submitWorldClipped(Object owner, ClientLevel level, Vec3 origin, Vec3 direction,
                                          float power, float reach, float radius, DoubleToIntFunction gradient,
                                          float opacity, boolean metaballs, Profile profile, BlendMode blend,
                                          WorldPlumeTrail.Clipper clipper) {
        PlumeRenderQueue.submitWorldClipped(owner, level, origin, direction, power, reach, radius, gradient,
            opacity, metaballs, profile, blend.resolve(profile), clipper);
    }

    public static void removeEmitter(Object owner) {
        PlumeRenderQueue.remove(owner);
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        PlumeRenderQueue.renderStage(event);
    }

    static void flush(MultiBufferSource.BufferSource bufferSource) {
        // Ending a batch draws its buffered quads, which runs prepareShader and so uploads the
        // palette and field rows they reference. draw calls this before it reuses rows.
        bufferSource.endBatch(TYPE);
        bufferSource.endBatch(AFTERBURNER_TYPE);
    }

    static Palette palette(DoubleToIntFunction gradient) {
        int[] samples = new int[COLOR_SAMPLES];
        // Samples are evenly spaced over 0..1 inclusive at i / 31: sample 0 is at progress 0,
        // sample 16 at about 0.516 and sample 31 at exactly 1.
        for (int i = 0; i < samples.length; i++) samples[i] = gradient.applyAsInt((double) i / (samples.length - 1));
        return new Palette(samples);
    }

    /**
     * A record alone would compare the arrays by reference. These overrides compare content, so
     * equal gradients share one COLOR_CACHE row.
     */
    record Palette(int[] samples) {
        @Override
        public int hashCode() { return Arrays.hashCode(samples); }

        @Override
        public boolean equals(Object other) {
            return other instanceof Palette palette && Arrays.equals(samples, palette.samples);
        }
    }

    static void draw(Matrix4f pose, MultiBufferSource.BufferSource buffers, Vec3 origin,
                     Vec3 direction, float length, float radius, Palette palette, float opacity,
                     float time, boolean metaballs, Profile profile, float startT, float endT) {
        // Round cross-section: radius is used for both transverse extents, and the profile's
        // default blend applies.
        draw(pose, buffers, origin, direction, length, radius, radius, palette,
            opacity, time, metaballs, profile, BlendMode.DEFAULT.resolve(profile), startT, endT);
    }

    static void draw(Matrix4f pose, MultiBufferSource.BufferSource buffers, Vec3 origin,
                     Vec3 direction, float length, float transverseX, float transverseY, Palette palette,
                     float opacity, float time, boolean metaballs, Profile profile,
                     BlendMode blend, float startT, float endT) {
        // No merged fields, so fieldOrigin is simply the origin.
        draw(pose, buffers, origin, direction, length, transverseX, transverseY, palette,
            opacity, time, metaballs, profile, blend, startT, endT, List.of(), origin);
    }

    static void draw(Matrix4f pose, MultiBufferSource.BufferSource buffers, Vec3 origin,
                     Vec3 direction, float length, float transverseX, float transverseY, Palette palette,
                     float opacity, float time, boolean metaballs, Profile profile,
                     BlendMode blend, float startT, float endT,
                     List<PlumeVolumeMerger.Field> fields, Vec3 fieldOrigin) {
        // The larger extent is the reference radius; each extent is later stored relative to it.
        float radius = Math.max(transverseX, transverseY);
        // Summing the floats lets one isFinite call catch a NaN or infinity in any of them. The
        // draw is silently skipped on such input, on a missing shader, on non-positive sizes or on
        // a near-zero direction.
        if (shader == null || !Float.isFinite(length + radius + opacity + time)
            || length <= 0 || radius <= 0 || opacity <= 0 || direction.lengthSqr() < 1.0e-8) return;
        Vector3f center = pose.transformPosition(origin.toVector3f());
        Vector3f axis = pose.transformDirection(direction.normalize().toVector3f());
        // The length of the transformed unit direction is the pose's scale along the plume.
        // Lengths and extents are multiplied by it so they match the transformed positions.
        float scale = axis.length();
        if (!Float.isFinite(center.x + center.y + center.z + scale) || scale < 1.0e-6f) return;
        axis.div(scale);
        length *= scale;
        radius *= scale;
        transverseX *= scale;
        transverseY *= scale;
        // Oct-encode the transformed axis into two 16-bit components; the shader unpacks them,
        // and the geometry below uses the same decoded axis.
        float normalScale = Math.abs(axis.x) + Math.abs(axis.y) + Math.abs(axis.z);
        float octX = axis.x / normalScale, octY = axis.y / normalScale;
        // Lower hemisphere: the point is folded over the diamond's edges. For example, axis
        // (0,0,-1) gives oct (0,0), which folds to (1,1) and is encoded as 32767, 32767.
        if (axis.z < 0) {
            float x = octX;
            octX = (1 - Math.abs(octY)) * sign(x);
            octY = (1 - Math.abs(x)) * sign(octY);
        }
        int encodedX = Math.round(octX * 32767), encodedY = Math.round(octY * 32767);
        axis.set(encodedX / 32767f, encodedY / 32767f,
            1 - Math.abs(encodedX / 32767f) - Math.abs(encodedY / 32767f));
        // Decoding that example: (1,1) yields z = -1 and wrap = 1, so x and y drop to 0 and the
        // axis comes back as (0,0,-1).
        float wrap = Math.max(-axis.z, 0);
        axis.x -= sign(axis.x) * wrap;
        axis.y -= sign(axis.y) * wrap;
        axis.normalize();
        // right is perpendicular to the axis. It is built from world Y unless the axis is nearly
        // vertical (|y| >= 0.9); there X is used instead, so the cross product cannot vanish.
        Vector3f right = new Vector3f(Math.abs(axis.y) < 0.9f ? 0 : 1, Math.abs(axis.y) < 0.9f ? 1 : 0, 0)
            .cross(axis).normalize();
        // up is axis cross right, already unit length because both are unit vectors and
        // perpendicular.
        Vector3f up = new Vector3f(axis).cross(right);
        // Time is taken modulo 512 and scaled by 64, so the seed stays in 0..32767 and bit 15
        // stays free. For example, time 600.25 gives 88.25 * 64 = 5648.
        int patternSeed = Mth.floor((time - Mth.floor(time / 512.0F) * 512.0F) * 64);
        // Bit 15 of the phase marks SCREEN blending for the shader.
        if (blend == BlendMode.SCREEN) patternSeed |= 1 << 15;
        // Merged fields are only written when there are several, or a single one whose opacity
        // differs from this draw's; otherwise the palette row can be shared through the cache.
        boolean shaderMerged = fields.size() > 1 || fields.size() == 1 && fields.getFirst().opacity() != opacity;
        int fieldCount = shaderMerged ? fields.size() : 0;
        // Draws carrying field data always get a fresh row; only field-free draws look up a shared
        // one.
        Integer rowRef = fieldCount == 0 ? COLOR_CACHE.get(palette) : null;
        if (rowRef == null && colorRows == COLOR_ROWS) {
            // All rows are taken: emit the pending draws before the rows are reused.
            flush(buffers);
            // The counters are reset only after the flush, so pending quads are drawn with the
            // rows they were written against.
            colorRows = 0;
            fieldRows = 0;
            uploadedFieldRows = 0;
            COLOR_CACHE.clear();
        }
        // SCREEN selects the screen-blend type; every other mode goes to TYPE.
        VertexConsumer vertex = buffers.getBuffer(blend == BlendMode.SCREEN ? AFTERBURNER_TYPE : TYPE);
        // Each extent is sent as a byte relative to radius, clamped to 1..255. The geometry is
        // rebuilt from the same byte so the box matches what the shader reads. For example,
        // extents 2 and 1 give 255 and 128, and transverseY becomes 2*128/255, about 1.004.
        int quantizedX = Math.clamp(Math.round(transverseX / radius * 255), 1, 255);
        int quantizedY = Math.clamp(Math.round(transverseY / radius * 255), 1, 255);
        transverseX = radius * quantizedX / 255;
        transverseY = radius * quantizedY / 255;

        // Created on the first draw after startup or after a shader reload.
        if (colors == null) colors = new DynamicTexture(COLOR_SAMPLES, COLOR_ROWS, false);
        int row;
        if (rowRef != null) {
            row = rowRef;
        } else {
            // A new row is always the next free index, so rows only grow within a frame and
            // uploadFields only ever needs to send the tail.
            row = colorRows++;
            if (fieldCount == 0) COLOR_CACHE.put(palette, row);
            for (int i = 0; i < COLOR_SAMPLES; i++) {
                int rgb = palette.samples()[i];
                // Samples are 0xRRGGBB. The red and blue bytes are swapped and alpha is forced to
                // 0xFF, so 0x112233 is stored as 0xFF332211.
                colors.getPixels().setPixelRGBA(i, row, 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF));
            }
        }
        if (fieldCount > 0) {
            // Merged fields use the same row index as this draw's palette.
            fieldRows = Math.max(fieldRows, row + 1);
            // The offset is in floats: FIELD_PIXELS pixels per row at four floats each. The
            // packing receives the same center, basis and scale as the geometry.
            PlumeFieldPacking.write(FIELD_DATA, row * FIELD_PIXELS * 4, fields, pose,
                center, axis, right, up, scale, opacity, fieldOrigin, origin);
        }
        // Six faces of four corners each give 24 vertices per plume.
        for (int[] face : FACES) for (int corner : face) {
            float quadX = (corner & 1) == 0 ? -transverseX : transverseX;
            float quadY = (corner & 2) == 0 ? -transverseY : transverseY;
            float quadZ = (corner & 4) == 0 ? 0 : length;
            // Attribute layout read by the shader. Colour holds the two quantized extents, the
            // field count and the opacity byte; UV holds length and radius. UV1 packs corner (bits
            // 0-2), the metaball flag (bit 3) and the row (from bit 4, so row 2047 with corner 7
            // still fits at 32767), plus the pattern seed. UV2 holds the encoded axis, and the
            // normal holds the afterburner flag and the clamped start and end fractions.
            vertex.addVertex(center.x + right.x * quadX + up.x * quadY + axis.x * quadZ,
                    center.y + right.y * quadX + up.y * quadY + axis.y * quadZ,
                    center.z + right.z * quadX + up.z * quadY + axis.z * quadZ)
                .setColor(quantizedX, quantizedY, fieldCount,
                    Math.round(Mth.clamp(opacity, 0, 1) * 255)).setUv(length, radius)
                .setUv1(corner | (metaballs ? 8 : 0) | row << 4, patternSeed)
                .setUv2(encodedX, encodedY)
                .setNormal(profile == Profile.AFTERBURNER ? 1 : 0, Mth.clamp(startT, 0, 1), Mth.clamp(endT, 0, 1));
        }
    }

    private static void uploadFields() {
        int restoreTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Work on texture unit 2, then restore the previously active unit.
        GlStateManager._activeTexture(GL13.GL_TEXTURE2);
        // Allocated once at full size with nearest filtering, so each texel is read back as an
        // exact float with no mixing between neighbours.
        if (fieldTexture == 0) {
            fieldTexture = GL11.glGenTextures();
            GlStateManager._bindTexture(fieldTexture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, FIELD_PIXELS,
                COLOR_ROWS, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
        } else {
            GlStateManager._bindTexture(fieldTexture);
        }
        // Only rows written since the last upload are sent.
        if (fieldRows > uploadedFieldRows) {
            // Only rows uploadedFieldRows to fieldRows-1 are exposed. For example, with 3 rows
            // uploaded and 5 written, only rows 3 and 4 are sent.
            FIELD_DATA.position(uploadedFieldRows * FIELD_PIXELS * 4).limit(fieldRows * FIELD_PIXELS * 4);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, uploadedFieldRows, FIELD_PIXELS,
                fieldRows - uploadedFieldRows, GL11.GL_RGBA, GL11.GL_FLOAT, FIELD_DATA);
            // clear resets position and limit for later slices; it does not erase the stored
            // floats.
            FIELD_DATA.clear();
            uploadedFieldRows = fieldRows;
        }
        // Unit 2 is bound for the shader every time, even when nothing new was uploaded.
        RenderSystem.setShaderTexture(2, fieldTexture);
        GlStateManager._activeTexture(restoreTexture);
    }

    private static float sign(float value) {
        // Zero counts as positive; the oct folding relies on this to send a zero component to +1,
        // as in the (0,0,-1) example.
        return value < 0 ? -1 : 1;
    }

    private static ShaderInstance prepareShader() {
        // Returns null while no shader is loaded; in that state draw emits no quads anyway.
        if (shader == null) return null;
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, VIEWPORT);
        // Scene depth from the render queue; 0 when none is available.
        int texture = PlumeRenderQueue.depthTexture();
        RenderSystem.setShaderTexture(0, texture);
        if (colors != null) {
            colors.bind();
            // Uploads only the first colorRows rows, which are all that draws since the last reset
            // can reference.
            colors.getPixels().upload(0, 0, 0, 0, 0, COLOR_SAMPLES, colorRows, true, true, false, false);
            RenderSystem.setShaderTexture(1, colors.getId());
        }
        uploadFields();
        // HasSceneDepth tells the shader whether unit 0 holds a real depth texture.
        shader.safeGetUniform("HasSceneDepth").set(texture == 0 ? 0 : 1);
        shader.safeGetUniform("SceneSize").set(VIEWPORT[2], VIEWPORT[3]);
        shader.safeGetUniform("ScreenOrigin").set(VIEWPORT[0], VIEWPORT[1]);
        return shader;
    }
}
