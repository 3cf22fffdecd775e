/*
 * Lets a registered stack use Ponder's hold-to-open keybind to run its own action instead of
 * opening the Ponder scene UI. It patches the handler's state by class name, so it only applies
 * when that class is loaded. The redirect in updateHovered decides whether a hovered stack counts
 * as having a destination. Two hooks in deferredTick lead to openCustomDestination: one at the
 * method head, and one just before PonderUI.of. That method runs the action, resets the handler's
 * static tooltip state and cancels the rest of the tick.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solraro.gadgetsandgizmos.lib.client.ponder.PonderTooltipActions;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.api.registration.SceneRegistryAccess;
import net.createmod.ponder.enums.PonderKeybinds;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets stacks with a registered {@link PonderTooltipActions} entry use the ponder keybind:
 *   - the {@code doScenesExistForId} redirect asks {@link PonderTooltipActions#available} instead of
 *     the scene registry for registered stacks, and
 *   - {@link #openCustomDestination} runs the custom action instead of opening PonderUI.
 */
@Pseudo
@Mixin(targets = "net.createmod.ponder.foundation.PonderTooltipHandler", remap = false, priority = 2000)
public abstract class PonderTooltipActionMixin {

    /**
     * These shadows are the handler's own static fields, so every write below changes the state
     * Ponder reads on its next tick.
     */
    @Shadow
    static LerpedFloat holdKeyProgress;
    @Shadow
    static ItemStack hoveredStack;
    @Shadow
    static ItemStack trackingStack;
    @Shadow
    static boolean subject;
    @Shadow
    static boolean deferTick;

    @Redirect(method = "updateHovered",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/ponder/api/registration/SceneRegistryAccess;doScenesExistForId(Lnet/minecraft/resources/ResourceLocation;)Z"))
    private static boolean customDestination(SceneRegistryAccess scenes, ResourceLocation id, ItemStack stack) {
        // Unregistered stacks keep the scene-registry lookup. Registered stacks never reach it, so
        // one can be openable with no scenes at all, or blocked while it has scenes, depending
        // only on the current screen.
        return (PonderTooltipActions.registered(stack) ? PonderTooltipActions.available(stack, Minecraft.getInstance().screen)
                : scenes.doScenesExistForId(id));
    }

    /**
     * Opens a custom destination as soon as a hovered stack's hold progress is full and the
     * ponder keybind is down on the render thread.
     */
    @Inject(method = "deferredTick", at = @At("HEAD"), cancellable = true)
    private static void openCustomDestinationEarly(CallbackInfo ci) {
        // A value of 1 means the hold bar is full. The hook does nothing if no stack is hovered,
        // if subject is set, or if the bar is still filling.
        if (hoveredStack.isEmpty() || subject || holdKeyProgress.getValue() < 1)
            return;
        // The keybind is read only on the render thread. On any other thread the tick goes on
        // unchanged.
        if (!RenderSystem.isOnRenderThread())
            return;
        // This calls the same method as the PonderUI.of hook. If that returns without cancelling,
        // because the stack is unregistered or no screen is open, deferredTick runs normally.
        if (PonderKeybinds.PONDER.isDown())
            openCustomDestination(ci);
    }

    @Inject(method = "deferredTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/createmod/ponder/foundation/ui/PonderUI;of(Lnet/minecraft/world/item/ItemStack;)Lnet/createmod/ponder/foundation/ui/PonderUI;"),
            cancellable = true)
    private static void openCustomDestination(CallbackInfo ci) {
        // For an unregistered tracking stack, the tick goes on to PonderUI.of as usual.
        if (!PonderTooltipActions.registered(trackingStack))
            return;
        // The action takes the current screen. With no screen open, the original path continues.
        if (Minecraft.getInstance().screen == null)
            return;

        // The handler's deferred flag is cleared before the action runs, alongside the other state
        // resets below.
        deferTick = false;
        PonderTooltipActions.open(trackingStack, Minecraft.getInstance().screen);
        // Reset the tooltip state so the held key can't re-trigger the action right away.
        holdKeyProgress.startWithValue(0);
        hoveredStack = ItemStack.EMPTY;
        trackingStack = ItemStack.EMPTY;

        // Cancelling skips everything after this point in deferredTick, including building
        // PonderUI.
        ci.cancel();
    }
}
