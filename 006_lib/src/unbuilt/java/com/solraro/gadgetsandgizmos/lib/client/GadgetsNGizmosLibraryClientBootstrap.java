/*
 * Sets up client rendering support. register bootstraps RemoteViewClient immediately and adds a
 * listener to the mod event bus. Each time RegisterShadersEvent fires, that listener clears
 * ViewSceneRenderer and then registers four shader groups in a fixed order: scene texture, surface
 * floodlight, area highlight and soft particle.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.solraro.gadgetsandgizmos.lib.client.render.AreaHighlightRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.SoftParticleRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.view.RemoteViewClient;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;

import java.io.IOException;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class GadgetsNGizmosLibraryClientBootstrap {
    private GadgetsNGizmosLibraryClientBootstrap() {
    }

    public static void register(IEventBus modEventBus) {
        RemoteViewClient.bootstrap();
        modEventBus.addListener((RegisterShadersEvent event) -> {
            // Clearing runs before any shader registration in the same event, so the renderer
            // never keeps state across a new shader registration pass.
            ViewSceneRenderer.clear();
            // Every IOException is rethrown unchecked with a message naming the shader group. A
            // failure ends the listener, and the groups after it are not registered.
            try {
                SceneRenderTypes.registerShader(event);
            } catch (IOException err) {
                throw new RuntimeException("Failed to register scene texture shader", err);
            }
            try {
                SurfaceFloodlightRenderer.registerShader(event);
            } catch (IOException err) {
                throw new RuntimeException("Failed to register surface floodlight shader", err);
            }
            try {
                AreaHighlightRenderTypes.onRegisterShaders(event);
            } catch (IOException err) {
                throw new RuntimeException("Failed to register area highlight shader", err);
            }
            try {
                SoftParticleRenderTypes.onRegisterShaders(event);
            } catch (IOException err) {
                throw new RuntimeException("Failed to register soft particle shaders", err);
            }
        });
    }
}
