/*
 * Connects Sable sub-levels to the view renderer during client setup. It registers the scene
 * renderer and a pose source that view transforms use to place each body.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.client.render.SubLevelClientRenderApi;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.view.SableViewTransforms;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SableViewClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent evt) {
        evt.enqueueWork(() -> {
            ViewSceneRenderer.register(new SableViewSceneRenderer());
            // Client sub-levels are posed at the float partial tick, so they move smoothly between
            // ticks. Any other body falls back to its logical pose.
            SableViewTransforms.registerClientPoses((body, tick) -> body instanceof ClientSubLevel client
                    ? SubLevelClientRenderApi.interpolatedPose(client, tick.floatValue())
                    : body.logicalPose());
        });
    }
}
