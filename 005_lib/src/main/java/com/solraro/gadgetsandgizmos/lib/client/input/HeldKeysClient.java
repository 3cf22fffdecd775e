/*
 * Sends the server the set of physical keys the player is holding, after each client tick. Keys
 * are read only while the window is focused, no screen is open and the player has held-key
 * reporting enabled; otherwise the set is empty. A snapshot is sent when it differs from the last
 * one sent. When a different connection is seen, the remembered snapshot and counter are cleared.
 */
package com.solraro.gadgetsandgizmos.lib.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.control.PlayerHeldKeys;
import com.solraro.gadgetsandgizmos.lib.network.HeldKeysPayload;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Reports a bounded physical key snapshot after Minecraft's dispatch tick. */
@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class HeldKeysClient {

    private static Set<String> previous = Set.of();
    /**
     * Compared by identity with the current connection to detect joining a new server or leaving.
     */
    private static Object connection;
    private static int ticks;

    private HeldKeysClient() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (connection != mc.getConnection()) {
            connection = mc.getConnection();
            previous = Set.of();
            ticks = 0;
        }
        if (mc.player == null || connection == null) return;
        Set<String> keys = new LinkedHashSet<>();
        if (mc.isWindowActive() && mc.screen == null && PlayerHeldKeys.enabled(mc.player)) {
            long window = mc.getWindow().getWindow();
            // Key codes from space up to 348 inclusive are polled, and collection stops after 128
            // pressed keys. Names come from the keysym key objects.
            for (int key = InputConstants.KEY_SPACE;
                    key <= 348
                            && keys.size() < 128;
                    key++) {
                if (GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS) {
                    keys.add(InputConstants.Type.KEYSYM.getOrCreate(key).getName());
                }
            }
        }
        // Unchanged non-empty snapshots are resent every 10 ticks.
        if (keys.equals(previous) && (keys.isEmpty() || ++ticks < 10)) return;
        // The snapshot is copied before it is kept as previous, so the sent set and the compared
        // set are separate objects.
        PacketDistributor.sendToServer(new HeldKeysPayload(keys));
        previous = Set.copyOf(keys);
        ticks = 0;
    }
}
