/*
 * Client-only setup on the mod bus. It registers particle rendering, starts the remote view
 * client, maps the color effect tooltip data type to its client renderer, and registers every
 * custom shader when shaders are (re)loaded. Any shader load failure aborts startup with a message
 * naming the shader.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.solraro.gadgetsandgizmos.lib.client.render.AreaHighlightRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.ColorEffectParticleRendering;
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
    private GadgetsNGizmosLibraryClientBootstrap() {
    }

    public static void register(IEventBus modEventBus) {
        ColorEffectParticleRendering.register(modEventBus);
        RemoteViewClient.bootstrap();
        // Tooltip data of type ColorEffectTooltip is turned into a ClientColorEffectTooltip for
        // drawing.
        modEventBus.addListener((RegisterClientTooltipComponentFactoriesEvent evt) ->
                evt.register(ColorEffectTooltip.class, ClientColorEffectTooltip::new));
        modEventBus.addListener((RegisterShadersEvent evt) -> {
            // Shader registration runs again on every resource reload, so view scene state is
            // cleared first, before any new shader is registered.
            ViewSceneRenderer.clear();
            // Each registration has its own try so the error names the shader that failed; the
            // checked IOException is rethrown unchecked, which stops the listener, so the shaders
            // after a failing one are never registered.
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
