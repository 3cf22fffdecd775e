/*
 * Routes terrain block rendering through Iris's block-sensitive buffer when that class is present,
 * so that vertices carry the block's shader id, light emission and position within its 16-block
 * section. The hooks are resolved once by reflection. Without Iris they are null and blocks render
 * plainly, while Iris with missing members makes class initialization fail. renderBlock begins
 * block metadata, runs the render and then ends it, tracking the open block per buffer on each
 * thread so that nested calls restore the outer block.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Wraps terrain block rendering in Iris's block metadata when Iris is present. */
public final class TerrainBlockMetadata {
    /**
     * Resolved once when the class initializes; if Iris's classes exist but lack the expected
     * members, initialization throws.
     */
    private static final Hooks IRIS = resolve();
    /**
     * Maps each buffer, by identity, to the block currently open on it, separately for each
     * thread.
     */
    private static final ThreadLocal<Map<VertexConsumer, Block>> CONTEXTS =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private TerrainBlockMetadata() {}

    public static void renderBlock(BlockAndTintGetter level, BlockState state, BlockPos position,
                                   VertexConsumer buffer, Runnable render) {
        renderBlock(IRIS, level, state, position, buffer, render);
    }

    /**
     * Takes the hooks as a parameter rather than reading IRIS.
     */
    static void renderBlock(Hooks iris, BlockAndTintGetter level, BlockState state, BlockPos position,
                            VertexConsumer buffer, Runnable render) {
        // Renders unchanged when Iris is absent or the buffer is not its block-sensitive builder.
        if (iris == null || !iris.builder.isInstance(buffer)) {
            render.run();
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            var ids = (Object2IntMap<BlockState>) iris.ids.invoke(iris.settings);
            // With no id map from the settings, the block renders without metadata.
            if (ids == null) {
                render.run();
                return;
            }
            // Coordinates are masked to 0 to 15, so y = -1 becomes 15.
            var block = new Block(ids.getInt(state), (byte) state.getLightEmission(level, position),
                    position.getX() & 15, position.getY() & 15, position.getZ() & 15);
            // Nested calls on the same buffer restore the outer block's metadata when they finish.
            var contexts = CONTEXTS.get();
            var parent = contexts.put(buffer, block);
            try {
                iris.begin(buffer, block);
                render.run();
            } finally {
                // Only the outermost call ends the block; an inner call re-begins its parent
                // block, so vertices after it keep the outer metadata.
                if (parent == null) {
                    contexts.remove(buffer);
                    iris.end.invoke(buffer);
                } else {
                    contexts.put(buffer, parent);
                    iris.begin(buffer, parent);
                }
            }
        } catch (ReflectiveOperationException exception) {
            // Reflection failures during rendering surface as an unchecked exception.
            throw new IllegalStateException("Shader block metadata could not be applied", exception);
        }
    }

    private static Hooks resolve() {
        try {
            Class<?> builder = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
            Class<?> settings = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            return new Hooks(builder, settings.getField("INSTANCE").get(null),
                    settings.getMethod("getBlockStateIds"),
                    builder.getMethod("beginBlock", int.class, byte.class, byte.class,
                            int.class, int.class, int.class),
                    builder.getMethod("endBlock"));
        } catch (ClassNotFoundException legacyOrUnsupported) {
            return null; // Iris is not installed.
        } catch (ReflectiveOperationException broken) {
            throw new IllegalStateException("Shader terrain metadata contract is unavailable", broken);
        }
    }

    record Hooks(Class<?> builder, Object settings, Method ids, Method begin, Method end) {
        private void begin(VertexConsumer consumer, Block block) throws ReflectiveOperationException {
            // The second byte argument is always 0.
            begin.invoke(consumer, block.id, (byte) 0, block.emission, block.x, block.y, block.z);
        }
    }

    private record Block(int id, byte emission, int x, int y, int z) {}
}
