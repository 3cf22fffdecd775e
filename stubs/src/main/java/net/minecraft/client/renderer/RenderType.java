// Stand-in for Minecraft client: a kind of geometry batch (solid, cutout, translucent...), written from this project's calls; not the real API.
package net.minecraft.client.renderer;

/**
 * Describes a geometry batch by vertex format, draw mode, buffer size and two flags. create chains
 * a CompositeState's shards, setting up in builder order and clearing in reverse. Textured types
 * are cached per kind and texture.
 */
public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private static final RenderType GUI = create("gui", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR,
        com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 786432, false, false, CompositeState.builder().createCompositeState(false));
    private static final RenderType LINES = create("lines", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR,
        com.mojang.blaze3d.vertex.VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder().createCompositeState(false));
    private static final RenderType DEBUG_QUADS = create("debug_quads", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR,
        com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, false, false, CompositeState.builder().createCompositeState(false));
    private final com.mojang.blaze3d.vertex.VertexFormat format;
    private final com.mojang.blaze3d.vertex.VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    /**
     * These fixed types take block-format defaults and empty actions; the real translucent type
     * sorts on upload, and the real ones carry shader, lightmap and texture state.
     */
    protected RenderType(String name) {
        this(name, com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, true,
            false, () -> { }, () -> { });
    }

    public RenderType(String name, com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    /** A render type whose setup and clear run the state's shards in order (clear in reverse). */
    public static RenderType create(String name, com.mojang.blaze3d.vertex.VertexFormat format,
            com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
            CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
            () -> state.shards.forEach(RenderStateShard::setupRenderState),
            () -> state.shards.reversed().forEach(RenderStateShard::clearRenderState));
    }

    /** Draws a finished mesh in this type's state: set up, draw (plain: nothing), clear; the mesh is freed. */
    public void draw(com.mojang.blaze3d.vertex.MeshData mesh) {
        // Nothing is uploaded here; the real draw sends the mesh to the GPU between setup and
        // clear.
        setupRenderState();
        try {
            mesh.close();
        } finally {
            clearRenderState();
        }
    }

    public com.mojang.blaze3d.vertex.VertexFormat format() {
        return format;
    }

    public com.mojang.blaze3d.vertex.VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /**
     * Always empty here, whereas the real type can return its outline variant.
     */
    public java.util.Optional<RenderType> outline() {
        return java.util.Optional.empty();
    }

    public boolean isOutline() {
        return false;
    }

    public static RenderType gui() {
        return GUI;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    private static final java.util.Map<String, RenderType> TEXTURED = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Only a texture shard is set, while the real entity types also set shader, transparency,
     * lightmap and overlay state.
     */
    private static RenderType textured(String kind, net.minecraft.resources.ResourceLocation texture) {
        return TEXTURED.computeIfAbsent(kind + ":" + texture, key -> create(kind, com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY,
            com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, true, false,
            CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(false)));
    }

    public static RenderType entityCutoutNoCull(net.minecraft.resources.ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(net.minecraft.resources.ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(net.minecraft.resources.ResourceLocation texture) {
        return textured("entity_translucent_cull", texture);
    }

    public static RenderType entityTranslucentEmissive(net.minecraft.resources.ResourceLocation texture, boolean outline) {
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType armorCutoutNoCull(net.minecraft.resources.ResourceLocation texture) {
        return textured("armor_cutout_no_cull", texture);
    }

    public static RenderType text(net.minecraft.resources.ResourceLocation texture) {
        return textured("text", texture);
    }

    /** The shards of a render type, in setup order. */
    public static final class CompositeState {
        final java.util.List<RenderStateShard> shards;
        final boolean outline;

        private CompositeState(java.util.List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final java.util.Map<String, RenderStateShard> shards = new java.util.LinkedHashMap<>();

            private Builder put(String slot, RenderStateShard shard) {
                shards.put(slot, shard);
                return this;
            }

            public Builder setTextureState(EmptyTextureStateShard shard) { return put("texture", shard); }
            public Builder setShaderState(ShaderStateShard shard) { return put("shader", shard); }
            public Builder setTransparencyState(TransparencyStateShard shard) { return put("transparency", shard); }
            public Builder setDepthTestState(DepthTestStateShard shard) { return put("depth", shard); }
            public Builder setCullState(CullStateShard shard) { return put("cull", shard); }
            public Builder setLightmapState(LightmapStateShard shard) { return put("lightmap", shard); }
            public Builder setOutputState(OutputStateShard shard) { return put("output", shard); }
            public Builder setWriteMaskState(WriteMaskStateShard shard) { return put("write_mask", shard); }
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(java.util.List.copyOf(shards.values()), outline);
            }
        }
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

}
