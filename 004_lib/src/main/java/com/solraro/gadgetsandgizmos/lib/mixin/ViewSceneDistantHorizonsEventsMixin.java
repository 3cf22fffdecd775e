/*
 * Intercepts each per-handler fireEvent call in the Distant Horizons
 * ApiEventInjector.fireAllEvents loop. The call is dropped when ViewSceneRenderer reports a
 * capture in progress and the handler's class is in the Iris package. @Pseudo and require = 0 let
 * the mixin apply to nothing when Distant Horizons is absent.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.coreapi.DependencyInjection.ApiEventInjector", remap = false)
public abstract class ViewSceneDistantHorizonsEventsMixin {
    @WrapOperation(
            method = "fireAllEvents",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/seibel/distanthorizons/api/methods/events/interfaces/IDhApiEvent;fireEvent(Lcom/seibel/distanthorizons/api/methods/events/sharedParameterObjects/DhApiEventParam;)V"
            ),
            require = 0,
            remap = false
    )
    private void keepPlayerCallbacks(@Coerce Object event, @Coerce Object param, Operation<Void> original) {
        // While capturing, Iris event handlers are skipped; all others still fire.
        if (ViewSceneRenderer.isCapturing() && event.getClass().getName().startsWith("net.irisshaders.iris.")) {
            // Only this one handler invocation is skipped, and fireAllEvents carries on with the
            // rest of its loop.
            return;
        }
        original.call(event, param);
    }
}
