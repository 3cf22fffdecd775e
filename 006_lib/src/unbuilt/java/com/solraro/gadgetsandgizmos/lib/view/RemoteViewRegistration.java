/*
 * Registers the nine remote-view and view-interaction payload types on the mod event bus under
 * network version "1". Five are client-to-server and four are server-to-client. Each handler
 * forwards its payload and context to that payload type's static handle method. The stream codec
 * passed with each type must match the one its peer uses.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers remote-view network messages. */
@EventBusSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public final class RemoteViewRegistration {
    /**
     * A private constructor, because the class only holds a static event listener.
     */
    private RemoteViewRegistration() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent evt) {
        // Every payload below shares this registrar, so they all carry the same version string.
        // Changing it affects compatibility with every peer using these messages.
        PayloadRegistrar registrar = evt.registrar("1");
        // Client-to-server registrations carry view control, input, actions, keep-alives and
        // takeover requests. Only the server handles them.
        registrar.playToServer(
                RemoteViewPayload.TYPE,
                RemoteViewPayload.STREAM_CODEC,
                (payload, context) -> RemoteViewPayload.handle(payload, context));
        registrar.playToServer(
                RemoteViewInputPayload.TYPE,
                RemoteViewInputPayload.STREAM_CODEC,
                (payload, context) -> RemoteViewInputPayload.handle(payload, context));
        // Client-to-server and server-to-client registrations are mixed in this list. The
        // playToServer or playToClient call, not the position, sets the direction of each type.
        registrar.playToClient(
                RemoteViewAimPayload.TYPE,
                RemoteViewAimPayload.STREAM_CODEC,
                (payload, context) -> RemoteViewAimPayload.handle(payload, context));
        registrar.playToServer(
                RemoteViewActionPayload.TYPE,
                RemoteViewActionPayload.STREAM_CODEC,
                (payload, context) -> RemoteViewActionPayload.handle(payload, context));
        registrar.playToClient(
                RemoteViewRaycastPayload.TYPE,
                RemoteViewRaycastPayload.STREAM_CODEC,
                (payload, context) -> RemoteViewRaycastPayload.handle(payload, context));
        registrar.playToClient(
                RemoteViewStatePayload.TYPE,
                RemoteViewStatePayload.STREAM_CODEC,
                (payload, context) -> RemoteViewStatePayload.handle(payload, context));
        registrar.playToClient(
                ViewInteractionPayload.TYPE,
                ViewInteractionPayload.STREAM_CODEC,
                (payload, context) -> ViewInteractionPayload.handle(payload, context));
        registrar.playToServer(
                ViewInteractionKeepAlivePayload.TYPE,
                ViewInteractionKeepAlivePayload.STREAM_CODEC,
                (payload, context) -> ViewInteractionKeepAlivePayload.handle(payload, context));
        registrar.playToServer(
                ViewInteractionTakeoverPayload.TYPE,
                ViewInteractionTakeoverPayload.STREAM_CODEC,
                (payload, context) -> ViewInteractionTakeoverPayload.handle(payload, context));
    }
}
