/*
 * On client setup, queues work that registers SimulatedDiagramMiniRenderer's constructor with
 * DiagramRenderers. enqueueWork runs the registration on the main thread instead of during
 * parallel mod loading.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SimulatedDiagramIntegration {

  @SubscribeEvent
  public static void setup(FMLClientSetupEvent evt) {
    evt.enqueueWork(() -> DiagramRenderers.register(SimulatedDiagramMiniRenderer::new));
  }
}
