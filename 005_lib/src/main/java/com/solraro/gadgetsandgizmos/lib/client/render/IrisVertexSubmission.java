/*
 * Rewrites quads held in a 36-byte-per-vertex native layout into an Iris-extended vertex format,
 * then hands the result to SodiumVertexSubmission. The Iris classes and members are found once by
 * reflection when the class loads. If any is missing, HOOKS stays null and supports returns false,
 * so callers must call supports before push. push allocates a destination on the MemoryStack and
 * runs copyBase and then extend over it. copyBase copies position, color, UV0, light, overlay and
 * per-draw IDs, while extend writes the per-quad normal, tangent and mid-texture UV, plus block
 * metadata for terrain.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.solraro.gadgetsandgizmos.lib.mixin.IrisBatchMetadataAccess;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Extends quad vertices with Iris block and entity attributes before Sodium submission.
 */
final class IrisVertexSubmission {
    /**
     * Null when any Iris or Sodium member could not be found or accessed. Every other method
     * assumes it is non-null.
     */
    private static final Hooks HOOKS = resolve();
    /**
     * Per-thread scratch vector that the face-normal call writes into. It is reused for each quad
     * to avoid allocating, and it is kept per thread so render threads never share it.
     */
    private static final ThreadLocal<Vector3f> NORMAL = ThreadLocal.withInitial(Vector3f::new);

    private IrisVertexSubmission() {}

    /**
     * The first 24 source bytes are copied unchanged, so these offsets must line up exactly with
     * the source's position (0), color (12) and UV0 (16).
     */
    static boolean supports(VertexConsumer consumer, VertexFormat format) {
        // Stop if Iris was absent or rejected.
        return HOOKS != null
                // The target format must place position, color and UV0 where the copy expects them.
                && format.getOffset(VertexFormatElement.POSITION) == 0
                && format.getOffset(VertexFormatElement.COLOR) == 12
                && format.getOffset(VertexFormatElement.UV0) == 16
                // The target format must carry the Iris elements that copyBase and extend write.
                && format.contains(HOOKS.midUv) && format.contains(HOOKS.tangent)
                && (format == HOOKS.terrain || format.contains(HOOKS.entityIds))
                // Terrain needs the batch metadata normally supplied by the block renderer.
                && (format != HOOKS.terrain || consumer instanceof IrisBatchMetadataAccess);
    }

    /**
     * Expects quads to point at vertices × 36 bytes, with vertices a multiple of four. The caller
     * must have pushed a MemoryStack frame, because the copy lives only until that frame is
     * popped.
     */
    static void push(VertexConsumer consumer, MemoryStack stack, long quads, int vertices,
            VertexFormat format) {
        // Example: 4 vertices in a 48-byte format allocate 192 bytes. Fields that neither pass
        // writes keep whatever bytes the stack held.
        long copy = stack.nmalloc(vertices * format.getVertexSize());
        copyBase(quads, copy, vertices, format, HOOKS);
        extend(consumer, quads, copy, vertices, format, HOOKS);
        SodiumVertexSubmission.push(consumer, stack, copy, vertices, format);
    }

    static void copyBase(long source, long destination, int vertices, VertexFormat format, Hooks hooks) {
        // Only UV1 is tested for presence; UV2 is read as if the format always contains it.
        int uv2 = format.getOffset(VertexFormatElement.UV2);
        // Some formats omit the overlay texture.
        int uv1 = format.contains(VertexFormatElement.UV1) ? format.getOffset(VertexFormatElement.UV1)
                : -1;
        try {
            // Entity IDs apply uniformly to this quad list.
            int entityId = (int) hooks.entityId.invokeExact();
            int blockId = (int) hooks.blockId.invokeExact();
            int itemId = (int) hooks.itemId.invokeExact();
            // The three IDs are read once before the loop, so every vertex in the call gets the
            // same values.
            for (int index = 0; index < vertices; index++) {
                // Source vertices are 36 bytes: position and color, overlay, light, normal.
                long input = source + index * 36L;
                long output = destination + (long) index * format.getVertexSize();
                // Copies position floats (bytes 0–11), color (12–15) and the UV0 floats (16–23) in
                // one block.
                MemoryUtil.memCopy(input, output, 24L);
                // The source keeps light at byte 28; it goes to the format's UV2 slot.
                MemoryUtil.memPutInt(output + uv2, MemoryUtil.memGetInt(input + 28L));
                if (uv1 >= 0) {
                    // Overlay comes from source byte 24.
                    MemoryUtil.memPutInt(output + uv1,
                            MemoryUtil.memGetInt(input + 24L));
                }
                // Terrain gets no ID shorts here; its entity slot is filled from batch metadata in
                // extend.
                if (format != hooks.terrain) {
                    int metadata = format.getOffset(hooks.entityIds);
                    // Entity, block-entity and item IDs are stored as three consecutive shorts at
                    // +0, +2 and +4, truncated to 16 bits.
                    MemoryUtil.memPutShort(output + metadata, (short) entityId);
                    MemoryUtil.memPutShort(output + metadata + 2, (short) blockId);
                    MemoryUtil.memPutShort(output + metadata + 4, (short) itemId);
                }
            }
        } catch (Throwable exception) {
            // invokeExact is declared to throw Throwable, so any failure is rethrown unchecked
            // with its cause kept.
            throw new IllegalStateException("Cannot preserve Iris entity attributes", exception);
        }
    }

    /**
     * Treats every four consecutive source vertices as one quad.
     */
    static void extend(VertexConsumer consumer, long source, long destination, int vertices,
            VertexFormat format, Hooks hooks) {
        int stride = format.getVertexSize();
        int normal = format.getOffset(VertexFormatElement.NORMAL);
        int midUv = format.getOffset(hooks.midUv);
        int tangent = format.getOffset(hooks.tangent);
        Vector3f firstNormal = NORMAL.get();

        try {
            // Read once per call; it decides below whether the computed face normal replaces each
            // vertex's own normal.
            boolean rendering = (boolean) hooks.renderingLevel.invokeExact();
            // Process one quad so its normal, tangent, and center UV describe one surface.
            for (int quad = 0; quad < vertices; quad += 4) {
                long first = source + quad * 36L;
                long second = first + 36L;
                long third = second + 36L;
                long fourth = third + 36L;
                // Writes the face normal into firstNormal from all four corner positions.
                // invokeExact needs the call's argument and return types to match the handle
                // exactly.
                hooks.faceNormal.invokeExact(firstNormal,
                        (float) readFloat(first), (float) readFloat(first + 4L),
                        (float) readFloat(first + 8L),
                        (float) readFloat(second), (float) readFloat(second + 4L),
                        (float) readFloat(second + 8L),
                        (float) readFloat(third), (float) readFloat(third + 4L),
                        (float) readFloat(third + 8L),
                        (float) readFloat(fourth), (float) readFloat(fourth + 4L),
                        (float) readFloat(fourth + 8L));
                // The tangent is built from the face normal and the position and UV of the first
                // three corners only. Its 18 float arguments match the signature looked up in
                // resolve, and the (int) cast fixes the return type that invokeExact requires.
                int tangentFrame = (int) hooks.tangentValue.invokeExact(firstNormal.x, firstNormal.y,
                        firstNormal.z,
                        (float) readFloat(first), (float) readFloat(first + 4L),
                        (float) readFloat(first + 8L),
                        (float) readFloat(first + 16L),
                        (float) readFloat(first + 20L),
                        (float) readFloat(second), (float) readFloat(second + 4L),
                        (float) readFloat(second + 8L),
                        (float) readFloat(second + 16L),
                        (float) readFloat(second + 20L),
                        (float) readFloat(third), (float) readFloat(third + 4L),
                        (float) readFloat(third + 8L),
                        (float) readFloat(third + 16L),
                        (float) readFloat(third + 20L));
                // The fourth component passed is 0; with the three-argument pack fallback, it is
                // dropped.
                int packedFaceNormal = (int) hooks.packNormal.invokeExact(
                        firstNormal.x, firstNormal.y, firstNormal.z, 0.0F);
                // Mid-texture coordinates are the plain average of the four corners. For example,
                // u values 0.0, 0.0, 0.5 and 0.5 give 0.25.
                float centerU = (readFloat(first + 16L)
                        + readFloat(second + 16L)
                        + readFloat(third + 16L)
                        + readFloat(fourth + 16L)) * 0.25F;
                float centerV = (readFloat(first + 20L)
                        + readFloat(second + 20L)
                        + readFloat(third + 20L)
                        + readFloat(fourth + 20L)) * 0.25F;

                for (int corner = 0; corner < 4; corner++) {
                    long source0 = first + corner * 36L;
                    long output = destination + (quad + corner) * (long) stride;
                    // While Iris reports level rendering, the packed face normal is written to all
                    // four corners; otherwise each vertex keeps its own normal from source byte
                    // 32.
                    MemoryUtil.memPutInt(output + normal, rendering ? packedFaceNormal
                            : MemoryUtil.memGetInt(source0 + 32L));
                    MemoryUtil.memPutInt(output + tangent, tangentFrame);
                    MemoryUtil.memPutFloat(output + midUv, centerU);
                    MemoryUtil.memPutFloat(output + midUv + 4, centerV);
                    if (format == hooks.terrain) {
                        // This cast depends on supports having rejected terrain consumers that do
                        // not implement IrisBatchMetadataAccess.
                        IrisBatchMetadataAccess metadata = (IrisBatchMetadataAccess) consumer;
                        MemoryUtil.memPutShort(output + hooks.terrain.getOffset(hooks.entity),
                                (short) metadata.gadgetsngizmos$block());
                        MemoryUtil.memPutShort(output + hooks.terrain.getOffset(hooks.entity) + 2,
                                (short) metadata.gadgetsngizmos$renderType());
                        // Iris computes block-local shader coordinates from the source position and batch state.
                        int middle = (int) hooks.midBlock.invokeExact((float) readFloat(source0),
                                (float) readFloat(source0 + 4L),
                                (float) readFloat(source0 + 8L),
                                (int) metadata.gadgetsngizmos$localX(),
                                (int) metadata.gadgetsngizmos$localY(),
                                (int) metadata.gadgetsngizmos$localZ());
                        // The OR sets the high byte of the stored value to 0xFF, whatever midBlock
                        // returned in it.
                        MemoryUtil.memPutInt(output + hooks.terrain.getOffset(hooks.middle),
                                middle | 0xFF000000);
                    }
                }
            }
        } catch (Throwable exception) {
            throw new IllegalStateException("Cannot preserve Iris quad attributes", exception);
        }
    }

    private static float readFloat(long address) {
        return MemoryUtil.memGetFloat(address);
    }

    /**
     * publicLookup reaches only public members. Any missing class, field or method, or any linkage
     * failure, returns null and disables the whole path instead of failing class loading.
     */
    private static Hooks resolve() {
        try {
            Class<?> formats = Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats");
            Class<?> helper = Class.forName("net.irisshaders.iris.vertices.NormalHelper");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Captured rendering state supplies the current entity, block entity and item IDs.
            Class<?> captured = Class.forName(
                    "net.irisshaders.iris.uniforms.CapturedRenderingState");
            Object state = captured.getField("INSTANCE").get(null);
            // computeFaceNormalManual takes the output vector followed by 12 floats, the four
            // corner positions. computeTangent takes 18 floats: the normal, then position, u and v
            // for three corners.
            Class<?>[] face = new Class<?>[13];
            Arrays.fill(face, float.class);
            face[0] = Vector3f.class;
            Class<?>[] tangent = new Class<?>[18];
            Arrays.fill(tangent, float.class);
            // Binding `state` leaves only the method-specific arguments to be supplied at submission.
            return new Hooks((VertexFormat) formats.getField("TERRAIN").get(null),
                    (VertexFormatElement) formats.getField("MID_TEXTURE_ELEMENT").get(null),
                    (VertexFormatElement) formats.getField("TANGENT_ELEMENT").get(null),
                    (VertexFormatElement) formats.getField("ENTITY_ELEMENT").get(null),
                    (VertexFormatElement) formats.getField("MID_BLOCK_ELEMENT").get(null),
                    (VertexFormatElement) formats.getField("ENTITY_ID_ELEMENT").get(null),
                    lookup.unreflect(helper.getMethod("computeFaceNormalManual", face)),
                    lookup.unreflect(helper.getMethod("computeTangent", tangent)),
                    packNormal(lookup),
                    lookup.unreflect(Class.forName(
                            "net.irisshaders.iris.vertices.ExtendedDataHelper").getMethod(
                            "computeMidBlock", float.class, float.class, float.class,
                            int.class, int.class, int.class)),
                    lookup.unreflectGetter(Class.forName(
                            "net.irisshaders.iris.vertices.ImmediateState")
                            .getField("isRenderingLevel")),
                    lookup.unreflect(captured.getMethod("getCurrentRenderedEntity"))
                            .bindTo(state),
                    lookup.unreflect(captured.getMethod("getCurrentRenderedBlockEntity"))
                            .bindTo(state),
                    lookup.unreflect(captured.getMethod("getCurrentRenderedItem")).bindTo(state));
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Prefers the four-float pack and falls back to the three-float one. Either way, the resulting
     * handle takes four floats, so extend can call it the same way.
     */
    private static MethodHandle packNormal(MethodHandles.Lookup lookup)
            throws ReflectiveOperationException {
        Class<?> normals = Class.forName("net.caffeinemc.mods.sodium.api.util.NormI8");
        try {
            return lookup.unreflect(normals.getMethod("pack", float.class, float.class,
                    float.class, float.class));
        } catch (NoSuchMethodException alternate) {
            // Older versions take no fourth component; accept and ignore it.
            return MethodHandles.dropArguments(lookup.unreflect(normals.getMethod("pack",
                    float.class, float.class, float.class)), 3, float.class);
        }
    }

    /**
     * The constructor call in resolve passes values positionally, so its argument order must
     * follow this component order.
     */
    record Hooks(VertexFormat terrain, VertexFormatElement midUv, VertexFormatElement tangent,
            VertexFormatElement entity, VertexFormatElement middle, VertexFormatElement entityIds,
            MethodHandle faceNormal, MethodHandle tangentValue, MethodHandle packNormal,
            MethodHandle midBlock, MethodHandle renderingLevel, MethodHandle entityId,
            MethodHandle blockId, MethodHandle itemId) {}
}
