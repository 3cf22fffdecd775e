/*
 * Client-side setup that runs against the mod event bus. It boots the remote view client at once
 * and maps the ColorEffectTooltip data class to its client-side tooltip component. On every shader
 * registration pass it clears the view scene renderer and then registers five shaders in a fixed
 * order.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.solraro.gadgetsandgizmos.lib.client.render.AreaHighlightRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.DesaturatedModelRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.SoftParticleRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.tooltip.ClientColorEffectTooltip;
import com.solraro.gadgetsandgizmos.lib.client.view.RemoteViewClient;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;
import com.solraro.gadgetsandgizmos.lib.tooltip.ColorEffectTooltip;

import java.io.IOException;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class GadgetsNGizmosLibraryClientBootstrap {
    private GadgetsNGizmosLibraryClientBootstrap() {}

    public static void register(IEventBus modEventBus) {
        RemoteViewClient.bootstrap();
        // The typed lambda parameter tells addListener which event type to subscribe to.
        modEventBus.addListener((RegisterClientTooltipComponentFactoriesEvent evt) ->
            evt.register(ColorEffectTooltip.class, ClientColorEffectTooltip::new));
        modEventBus.addListener((RegisterShadersEvent evt) -> {
                // Runs on each RegisterShadersEvent, which fires again on resource reloads, so the
                // scene renderer is cleared before the new shaders replace the old ones.
                ViewSceneRenderer.clear();
                // The listener cannot throw checked exceptions, so each IOException is wrapped in
                // an unchecked one. A separate try per shader makes the message name the shader
                // that failed, and any failure stops the shaders after it from being registered in
                // this pass.
                try {
                    DesaturatedModelRenderTypes.registerShader(evt);
                } catch (IOException err) {
                    throw new RuntimeException("Failed to register desaturated model shader", err);
                }
                try {
                    SceneRenderTypes.registerShader(evt);
                } catch (IOException err) {
                    throw new RuntimeException("Failed to register scene texture shader", err);
                }
                try {
                    SurfaceFloodlightRenderer.registerShader(evt);
                } catch (IOException err) {
                    throw new RuntimeException("Failed to register surface floodlight shader", err);
                }
                try {
                    AreaHighlightRenderTypes.onRegisterShaders(evt);
                } catch (IOException err) {
                    throw new RuntimeException("Failed to register area highlight shader", err);
                }
                try {
                    SoftParticleRenderTypes.onRegisterShaders(evt);
                } catch (IOException err) {
                    throw new RuntimeException("Failed to register soft particle shaders", err);
                }
            });
    }
}
