// Stand-in for Minecraft client: hands out a vertex sink per render type, written from this project's calls; not the real API.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(com.mojang.blaze3d.vertex.ByteBufferBuilder buffer) {
        return new BufferSource(buffer, new java.util.LinkedHashMap<>());
    }

    /** Hands out one sink per render type and "draws" (drops) them at endBatch; the stand-in keeps no vertices. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer SINK = new VertexConsumer() { };
        protected final java.util.Set<RenderType> pending = new java.util.LinkedHashSet<>();

        protected BufferSource(com.mojang.blaze3d.vertex.ByteBufferBuilder sharedBuffer,
                java.util.SequencedMap<RenderType, com.mojang.blaze3d.vertex.ByteBufferBuilder> fixedBuffers) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            pending.add(renderType);
            return SINK;
        }

        public void endBatch() {
            for (RenderType type : java.util.List.copyOf(pending)) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType renderType) {
            if (pending.remove(renderType)) {
                renderType.setupRenderState();
                renderType.clearRenderState();
            }
        }
    }
}
