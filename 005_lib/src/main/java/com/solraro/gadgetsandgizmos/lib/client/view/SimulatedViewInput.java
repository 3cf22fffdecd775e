/*
 * Passes view-interaction input to the Simulated mod's client hooks, so its click, scroll, key and
 * hold interactions respond as if the input came from the player directly. An instance is
 * registered as the input handler during client setup. Each boolean method returns true when
 * Simulated cancelled the event, meaning the input was consumed.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.solraro.gadgetsandgizmos.lib.view.ViewInteractionContext;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverBlockEntity;
import dev.simulated_team.simulated.content.blocks.throttle_lever.ThrottleLeverClientGripHandler;
import dev.simulated_team.simulated.events.SimulatedCommonClientEvents;
import dev.simulated_team.simulated.index.SimClickInteractions;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;
import dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SimulatedViewInput implements ViewInteractionClient.InputHandler {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent evt) {
        evt.enqueueWork(() -> ViewInteractionClient.register(new SimulatedViewInput()));
    }

    @Override
    public boolean use(boolean down) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return false;
        }

        ViewInteractionContext.Cursor cursor = ViewInteractionContext.cursor(mc.player);
        // On press with a cursor target, the throttle lever is searched for at the target's
        // sub-level and block position in any space. A found lever gets a grip tick before the
        // click itself is forwarded.
        if (down && cursor != null) {
            ViewReference ref = cursor.target().reference();
            ThrottleLeverBlockEntity lever = WorldSpaces.find(
                    mc.level,
                    ref.subLevelId(),
                    ref.blockPos(),
                    WorldSpaces.SearchMode.ANY,
                    ThrottleLeverBlockEntity.class);
            if (lever != null) {
                ThrottleLeverClientGripHandler.tickGrip(lever);
            }
        }

        InputConstants.Key key = mc.options.keyUse.getKey();
        // The Use binding is turned into a Simulated input. A mouse binding passes its button
        // code. A scancode binding passes key -1 with the scancode. Any other binding passes the
        // key code with scancode 0.
        InteractCallback.Input input = key.getType() == InputConstants.Type.MOUSE
                ? InteractCallback.Input.mouse(key.getValue())
                : key.getType() == InputConstants.Type.SCANCODE
                ? InteractCallback.Input.key(-1, key.getValue())
                : InteractCallback.Input.key(key.getValue(), 0);
        // Modifiers are always 0. The action is 1 on press and 0 on release, matching GLFW's press
        // and release values.
        return SimulatedCommonClientEvents.onBeforeMouseInput(input, 0, down ? 1 : 0).cancelled();
    }

    @Override
    public boolean captured() {
        return HoldInteractionManager.isActive();
    }

    @Override
    public boolean scroll(double horizontal, double vertical) {
        return SimulatedCommonClientEvents.onMouseScroll(horizontal, vertical).cancelled();
    }

    @Override
    public boolean key(int key, int scanCode, int action, int modifiers) {
        // If the before-hook cancels, the key is consumed and the after-hook is skipped. Otherwise
        // the after-hook runs and false lets the caller keep handling the key.
        if (SimulatedCommonClientEvents.onBeforeMouseInput(InteractCallback.Input.key(key, scanCode), modifiers, action).cancelled()) {
            return true;
        }

        SimulatedCommonClientEvents.onAfterKeyPress(key, scanCode, action, modifiers);
        return false;
    }

    @Override
    public boolean mouse(int button, int action, int modifiers) {
        // Same order as key: the after-hook runs only when the before-hook did not cancel.
        if (SimulatedCommonClientEvents.onBeforeMouseInput(InteractCallback.Input.mouse(button), modifiers, action).cancelled()) {
            return true;
        }

        SimulatedCommonClientEvents.onAfterMouseInput(button, action, modifiers);
        return false;
    }

    @Override
    public void release() {
        // Does nothing unless a hold interaction is in progress.
        if (!HoldInteractionManager.isActive()) {
            return;
        }

        // Each registered click interaction that is an active block hold is released. Only after
        // that is the manager stopped, so no hold is left active.
        for (InteractCallback handler : SimClickInteractions.CLICK_INTERACTION_ENTRIES) {
            if ((Object) handler instanceof BlockHoldInteraction hold && hold.isActive()) {
                hold.release();
            }
        }
        HoldInteractionManager.stop();
    }
}
