// Stand-in for NeoForge client: hooks the client calls into NeoForge, written from this project's calls; not the real API.
package net.neoforged.neoforge.client;

import net.minecraft.client.Minecraft;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** Lays the GUI layers out again at a new scaled size (no layers are drawn here). */
    public static void resizeGuiLayers(Minecraft minecraft, int width, int height) {
    }

    /** Posts the scroll; true when a listener cancelled it. */
    public static boolean onMouseScroll(net.minecraft.client.MouseHandler mouse, double deltaX, double deltaY) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent(
                deltaX, deltaY, false, false, false, 0.0, 0.0)).isCanceled();
    }

    public static void onKeyInput(int key, int scanCode, int action, int modifiers) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** Posts the press before the game handles it; true when a listener cancelled it. */
    public static boolean onMouseButtonPre(int button, int action, int modifiers) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled();
    }

    public static void onMouseButtonPost(int button, int action, int modifiers) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseButton.Post(button, action, modifiers));
    }

    /** Posts the use or attack key's trigger (button 0 attack, 1 use, 2 pick); listeners may cancel it or stop the swing. */
    public static net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered onClickInput(int button,
            net.minecraft.client.KeyMapping mapping, net.minecraft.world.InteractionHand hand) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(button == 1, hand));
    }
}
