/*
 * Wires the library's client rendering into NeoForge. A level-render hook and a per-frame start
 * hook go on the game bus, while tooltip factories, shader registration and several renderer
 * modules go on the mod bus passed in. The frame hook resets shared frame state before anything
 * renders that frame. Shader registration is one listener, so its steps run in source order and
 * the first failing group stops every group after it.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.solraro.gadgetsandgizmos.lib.client.render.AreaHighlightRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.ClientRenderFrame;
import com.solraro.gadgetsandgizmos.lib.client.render.ColorEffectParticleRendering;
import com.solraro.gadgetsandgizmos.lib.client.render.DerivedShaderResources;
import com.solraro.gadgetsandgizmos.lib.client.render.DesaturatedModelRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.FramebufferGuiRenderer;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiShapeRenderer;
import com.solraro.gadgetsandgizmos.lib.client.render.MetaballPlumeRenderer;
import com.solraro.gadgetsandgizmos.lib.client.render.SceneRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.render.SoftParticleRenderTypes;
import com.solraro.gadgetsandgizmos.lib.client.sound.AmbientSoundManager;
import com.solraro.gadgetsandgizmos.lib.client.tooltip.ClientColorEffectTooltip;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.GuidedTutorials;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;
import com.solraro.gadgetsandgizmos.lib.tooltip.ColorEffectTooltip;

import java.io.IOException;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only library bootstrap and render-frame hooks.
 */
public final class GadgetsNGizmosLibraryClientBootstrap {

    private GadgetsNGizmosLibraryClientBootstrap() {
    }

    public static void register(final IEventBus modEventBus) {
        // Lowest priority makes the plume pass run after the other listeners of the level-render
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MetaballPlumeRenderer::onRenderLevel);
        modEventBus.addListener(MetaballPlumeRenderer::registerBuffer);
        NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Post evt) -> AmbientSoundManager.tick());

        GuidedTutorials.bootstrap(modEventBus);
        // Highest priority means the frame and plume state are reset, and pending framebuffer GUI
        // renders are drawn, before other frame listeners run; ClientRenderFrame.beginFrame is the
        // only step that receives the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (final RenderFrameEvent.Pre evt) -> {
            ClientRenderFrame.beginFrame(evt);
            MetaballPlumeRenderer.beginFrame();
            FramebufferGuiRenderer.renderPending();
        });
        ColorEffectParticleRendering.register(modEventBus);
        DerivedShaderResources.register(modEventBus);
        // Optional view modules are loaded reflectively so they may be absent
        OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.client.view.RemoteViewClient", "bootstrap");
        OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.client.view.ViewInteractionClient", "bootstrap");
        OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer", "bootstrap");
        modEventBus.addListener((final RegisterClientTooltipComponentFactoriesEvent evt) ->
                evt.register(ColorEffectTooltip.class, ClientColorEffectTooltip::new));
        modEventBus.addListener((final RegisterShadersEvent evt) -> {
            // This runs on every shader registration event, ahead of the shader registrations
            // below, and takes no event argument.
            OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer", "clear");
            try {
                DesaturatedModelRenderTypes.registerShader(evt);
            } catch (IOException ex) {
                // An IOException is rethrown unchecked because the listener lambda cannot throw
                // checked exceptions; the shader groups after this one are then skipped.
                throw new RuntimeException("Failed to register desaturated model shader", ex);
            }
            try {
                SceneRenderTypes.registerShader(evt);
                GuiShapeRenderer.registerShader(evt);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to register scene texture shader", ex);
            }
            // The floodlight shader is registered by class name and receives the same event, so it
            // follows the optional-module path used above.
            OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.client.SurfaceFloodlightRenderer", "registerShader",
                    evt);
            try {
                AreaHighlightRenderTypes.onRegisterShaders(evt);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to register area highlight shader", ex);
            }
            try {
                // Both shaders share one handler, so a failure in either one reports the soft
                // particle message.
                SoftParticleRenderTypes.onRegisterShaders(evt);
                MetaballPlumeRenderer.registerShader(evt);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to register soft particle shaders", ex);
            }
        });
    }
}
