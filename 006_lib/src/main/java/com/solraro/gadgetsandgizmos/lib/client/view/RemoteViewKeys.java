/*
 * Defines the remote view's rebindable keys and turns raw keyboard and mouse events into view
 * actions; the event methods return true when they consume an event. Mappings are registered on
 * the mod bus. Exit leaves the view, and frame and grid toggle the local viewfinder config.
 * Interact starts and ends a hold through ViewInteractionClient. Flashlight and raycast send a
 * RemoteViewActionPayload to the server.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.client.input.ClientActionKey;
import com.solraro.gadgetsandgizmos.lib.config.ViewfinderConfig;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewActionPayload;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RemoteViewKeys {
    private static final String CATEGORY = "key.categories.gadgetsngizmos.camera";

    public static final ClientActionKey EXIT = key("exit", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL);
    /**
     * A code of -1 leaves flashlight, interact, frame and grid unbound by default; exit defaults
     * to left control and raycast to the left mouse button.
     */
    public static final ClientActionKey FLASHLIGHT = key("flashlight", InputConstants.Type.KEYSYM, -1);
    public static final ClientActionKey RAYCAST = key("raycast", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    public static final ClientActionKey INTERACT = key("interact", InputConstants.Type.KEYSYM, -1);
    public static final ClientActionKey FRAME = key("frame", InputConstants.Type.KEYSYM, -1);
    public static final ClientActionKey GRID = key("grid", InputConstants.Type.KEYSYM, -1);

    private static final List<ClientActionKey> KEYS =
            List.of(EXIT, FLASHLIGHT, RAYCAST, INTERACT, FRAME, GRID);

    /**
     * These record which key or button began an interact hold, so its release ends the hold even
     * if the binding has since changed; -1 means nothing is held.
     */
    private static int heldKeyboard = -1;
    private static int heldMouse = -1;

    private RemoteViewKeys() {
    }

    private static ClientActionKey key(String name, InputConstants.Type type, int code) {
        return new ClientActionKey("key.gadgetsngizmos.camera." + name, CATEGORY, type, code);
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent evt) {
        KEYS.forEach(key -> key.register(evt::register));
    }

    public static void keyboard(int key, int scanCode) {
        // The short forms treat the event as a press.
        keyboard(key, scanCode, GLFW.GLFW_PRESS);
    }

    public static boolean keyboard(int key, int scanCode, int action) {
        // The release of a held interact input is checked first and always consumed.
        if (action == GLFW.GLFW_RELEASE && key == heldKeyboard) {
            heldKeyboard = -1;
            ViewInteractionClient.release();
            return true;
        }

        // Escape is consumed on press, repeat and release alike, but exits only on press.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (action == GLFW.GLFW_PRESS) {
                RemoteViewClient.exit();
            }
            return true;
        }

        // The first match in KEYS order wins, and a match is consumed even when activate ignores
        // it because no view is active.
        for (var actionKey : KEYS) {
            if (actionKey.matchesKeyboard(key, scanCode)) {
                if (actionKey == INTERACT && action == GLFW.GLFW_PRESS) {
                    heldKeyboard = key;
                }
                activate(actionKey, action);
                return true;
            }
        }
        return false;
    }

    public static void mouse(int button) {
        mouse(button, GLFW.GLFW_PRESS);
    }

    public static boolean mouse(int button, int action) {
        if (action == GLFW.GLFW_RELEASE && button == heldMouse) {
            heldMouse = -1;
            ViewInteractionClient.release();
            return true;
        }

        for (var actionKey : KEYS) {
            if (actionKey.matchesMouse(button)) {
                if (actionKey == INTERACT && action == GLFW.GLFW_PRESS) {
                    heldMouse = button;
                }
                activate(actionKey, action);
                return true;
            }
        }
        return false;
    }

    private static void activate(ClientActionKey key, int action) {
        if (!RemoteViewClient.isActive()) {
            return;
        }
        if (key == INTERACT) {
            if (action == GLFW.GLFW_PRESS) {
                ViewInteractionClient.press();
            } else if (action == GLFW.GLFW_RELEASE) {
                ViewInteractionClient.release();
            }
            return;
        }
        // Every other key acts only on press, so repeats and releases are dropped.
        if (action != GLFW.GLFW_PRESS) {
            return;
        }
        if (key == EXIT) {
            RemoteViewClient.exit();
            return;
        }
        if (key == FRAME) {
            ViewfinderConfig.toggleFrame();
            return;
        }
        if (key == GRID) {
            ViewfinderConfig.toggleGrid();
            return;
        }

        // Only flashlight and raycast reach this point, because interact and the local keys
        // returned above; flushInput runs before the payload is sent.
        RemoteViewClient.flushInput();
        PacketDistributor.sendToServer(
                new RemoteViewActionPayload(
                        key == FLASHLIGHT
                                ? RemoteViewActionPayload.Action.FLASHLIGHT
                                : key == INTERACT
                                        ? RemoteViewActionPayload.Action.INTERACT
                                        : RemoteViewActionPayload.Action.RAYCAST));
    }

    public static Component label(ClientActionKey key) {
        // An unbound mapping shows a translated unbound label instead of a key name.
        return key.mapping().isUnbound()
                ? Component.translatable("gadgetsngizmos.camera.unbound")
                : key.label();
    }

    public static Component exitLabel() {
        // Escape always exits, so its name is always shown. The exit binding is appended only when
        // it is bound to some other key, giving escape's name, then " / ", then the exit key's
        // label.
        var escape = InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_ESCAPE).getDisplayName();
        return EXIT.mapping().isUnbound() || EXIT.mapping().matches(GLFW.GLFW_KEY_ESCAPE, 0)
                ? escape
                : escape.copy().append(" / ").append(EXIT.label());
    }
}
