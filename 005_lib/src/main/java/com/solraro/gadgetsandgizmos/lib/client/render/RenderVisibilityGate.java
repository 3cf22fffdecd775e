/*
 * Keeps one RenderSurfaceVisibility per owner and context pair, so each owner can be probed
 * separately in each view or pass it renders in. Gates that hold entries sit in a static registry.
 * At the end of every render frame, endFrame closes entries unused for over five seconds, or all
 * entries when no level is loaded, then drops empty maps and gates.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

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
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Tracks independent occlusion contexts per owner and context key.
 *
 * @param <K> owner key type
 */
@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class RenderVisibilityGate<K> implements AutoCloseable {
    /**
     * An identity-based set: a gate is added on every shouldRender call and removed once it holds
     * no entries.
     */
    private static final Set<RenderVisibilityGate<?>> GATES = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Owners and contexts are compared by identity, not by equals.
     */
    private final Map<K, Map<Object, Entry>> entries = new IdentityHashMap<>();

    public boolean shouldRender(K owner, Object ctx, PoseStack poses, MultiBufferSource buffers, AABB bounds) {
        // Re-adding on each call restores a gate that endFrame removed after it emptied.
        GATES.add(this);
        Entry entry =
            this.entries.computeIfAbsent(owner, ignored -> new IdentityHashMap<>()).computeIfAbsent(
                ctx,
                ignored -> new Entry()
            );
        // Millisecond timestamp that endFrame checks against its five-second timeout.
        entry.lastUse = Util.getMillis();
        return entry.visibility.probe(poses, buffers, bounds);
    }

    @SubscribeEvent
    public static void endFrame(RenderFrameEvent.Post evt) {
        long now = Util.getMillis();
        boolean clear = Minecraft.getInstance().level == null;
        // Release entries unused for a while, or all of them once no level is loaded
        GATES.removeIf(gate -> {
            gate.entries.values().removeIf(contexts -> {
                contexts.values().removeIf(entry -> {
                    if (clear || now - entry.lastUse > 5_000L) {
                        // Closing deletes the entry's GL queries before the entry is dropped.
                        entry.visibility.close();
                        return true;
                    }
                    return false;
                });
                return contexts.isEmpty();
            });
            return gate.entries.isEmpty();
        });
    }

    @Override
    public void close() {
        this.entries.values().forEach(contexts -> contexts.values().forEach(entry -> entry.visibility.close()));
        this.entries.clear();
        GATES.remove(this);
    }

    private static final class Entry {
        private final RenderSurfaceVisibility visibility = new RenderSurfaceVisibility();
        private long lastUse;
    }
}
