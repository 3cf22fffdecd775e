/*
 * Registers the network payloads for remote viewing when payload handlers are registered on the
 * mod bus. Scene-stream packets go first. Sable-specific streams are added only when that mod is
 * loaded. Then each payload type is bound with its direction. View control, input, actions and
 * interaction keep-alive or takeover requests go to the server. Aim, raycast results, view state
 * and interaction updates go to the client.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public final class RemoteViewRegistration {
    private RemoteViewRegistration() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under registrar version "1", which both sides compare
        // when connecting.
        var registrar = event.registrar("1");
        ViewSceneStreams.registerPackets(registrar);
        // The Sable stream class is reached by name through OptionalModules, so its code is
        // invoked only when that mod is present.
        if (ModList.get().isLoaded("sable")) OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.view.SableViewSceneStreams", "register");
        // Each handler lambda forwards the payload and its context to the payload type's static
        // handle method.
        registrar.playToServer(RemoteViewPayload.TYPE, RemoteViewPayload.STREAM_CODEC,
                (payload, ctx) -> RemoteViewPayload.handle(payload, ctx));
        registrar.playToServer(RemoteViewInputPayload.TYPE, RemoteViewInputPayload.STREAM_CODEC,
                (payload, ctx) -> RemoteViewInputPayload.handle(payload, ctx));
        registrar.playToClient(RemoteViewAimPayload.TYPE, RemoteViewAimPayload.STREAM_CODEC,
                (payload, ctx) -> RemoteViewAimPayload.handle(payload, ctx));
        registrar.playToServer(RemoteViewActionPayload.TYPE, RemoteViewActionPayload.STREAM_CODEC,
                (payload, ctx) -> RemoteViewActionPayload.handle(payload, ctx));
        registrar.playToClient(RemoteViewRaycastPayload.TYPE, RemoteViewRaycastPayload.STREAM_CODEC,
                (payload, ctx) -> RemoteViewRaycastPayload.handle(payload, ctx));
        registrar.playToClient(RemoteViewStatePayload.TYPE, RemoteViewStatePayload.STREAM_CODEC,
                (payload, ctx) -> RemoteViewStatePayload.handle(payload, ctx));
        registrar.playToClient(ViewInteractionPayload.TYPE, ViewInteractionPayload.STREAM_CODEC,
                (payload, ctx) -> ViewInteractionPayload.handle(payload, ctx));
        registrar.playToServer(ViewInteractionKeepAlivePayload.TYPE, ViewInteractionKeepAlivePayload.STREAM_CODEC,
                (payload, ctx) -> ViewInteractionKeepAlivePayload.handle(payload, ctx));
        registrar.playToServer(ViewInteractionTakeoverPayload.TYPE, ViewInteractionTakeoverPayload.STREAM_CODEC,
                (payload, ctx) -> ViewInteractionTakeoverPayload.handle(payload, ctx));
    }
}
