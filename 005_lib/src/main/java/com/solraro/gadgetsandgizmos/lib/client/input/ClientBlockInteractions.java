/*
 * Lets blocks take over the attack key when the player targets them with an empty main hand.
 * Handlers are stored by owner id in registration order. The first registration subscribes one
 * event listener at the highest priority, and that listener cancels the attack, without a hand
 * swing, as soon as any handler accepts the hit.
 */
package com.solraro.gadgetsandgizmos.lib.client.input;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Shared attack-key semantics for blocks whose ordinary attack should yield to
 * a registered interaction handler.
 */
public final class ClientBlockInteractions {
    private static final Map<ResourceLocation, Predicate<BlockHitResult>> ATTACKS =
            new LinkedHashMap<>();
    private static boolean registered;

    private ClientBlockInteractions() {}

    /**
     * Synchronized so the map and the one-time listener registration cannot race. Registering an
     * owner twice throws and leaves the first handler in place.
     */
    public static synchronized void registerAttack(ResourceLocation owner,
            Predicate<BlockHitResult> handler) {
        if (ATTACKS.putIfAbsent(Objects.requireNonNull(owner), Objects.requireNonNull(handler))
                != null) {
            throw new IllegalStateException("Block attack handler already registered: " + owner);
        }
        if (!registered) {
            registered = true;
            NeoForge.EVENT_BUS.addListener(
                    EventPriority.HIGHEST, ClientBlockInteractions::attack);
        }
    }

    private static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only plain attacks in the world qualify: no open screen, an empty main hand and a block
        // under the crosshair.
        if (!event.isAttack() || mc.screen != null || mc.player == null || mc.level == null
                || !mc.player.getMainHandItem().isEmpty()
                || !(mc.hitResult instanceof BlockHitResult hit)) {
            return;
        }
        // Handlers are asked in registration order, and the first to return true claims the
        // attack; later handlers are not asked.
        for (Predicate<BlockHitResult> handler : ATTACKS.values()) {
            if (!handler.test(hit)) continue;
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
    }
}
