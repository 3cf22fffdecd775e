/*
 * Keeps one RenderSurfaceVisibility per owner and context pair, both compared by identity, and
 * answers whether that pair should render by probing its box. shouldRender records the time of use
 * and registers the gate in a static set. endFrame runs after each frame and closes entries idle
 * for more than five seconds, or every entry when no level is loaded. It also drops owners with no
 * entries left, and gates that are empty. close releases all of one gate's entries at once.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class RenderVisibilityGate<K> implements AutoCloseable {
    /**
     * Identity set of gates with live entries, so the static endFrame can reach them; a gate
     * rejoins on its next shouldRender.
     */
    private static final Set<RenderVisibilityGate<?>> GATES = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * In milliseconds, compared against Util.getMillis.
     */
    private static final long IDLE = 5_000;

    private final Map<K, Map<Object, Entry>> entries = new IdentityHashMap<>();

    public boolean shouldRender(K owner, Object ctx, PoseStack poses, MultiBufferSource buffers, AABB bounds) {
        GATES.add(this);
        Entry entry = entries.computeIfAbsent(owner, ignored -> new IdentityHashMap<>())
                .computeIfAbsent(ctx, ignored -> new Entry());
        entry.lastUse = Util.getMillis();
        return entry.visibility.probe(poses, buffers, bounds);
    }

    @SubscribeEvent
    public static void endFrame(RenderFrameEvent.Post evt) {
        long now = Util.getMillis();
        boolean clear = Minecraft.getInstance().level == null;
        GATES.removeIf(gate -> {
            gate.entries.values().removeIf(contexts -> {
                contexts.values().removeIf(entry -> {
                    // An entry is kept only while a level exists and it was used within IDLE.
                    if (!clear && now - entry.lastUse <= IDLE) return false;
                    entry.visibility.close();
                    return true;
                });
                return contexts.isEmpty();
            });
            return gate.entries.isEmpty();
        });
    }

    @Override
    public void close() {
        entries.values().forEach(contexts -> contexts.values().forEach(entry -> entry.visibility.close()));
        entries.clear();
        GATES.remove(this);
    }

    private static final class Entry {
        private final RenderSurfaceVisibility visibility = new RenderSurfaceVisibility();
        private long lastUse;
    }
}
