/*
 * Entry point of a mod that adds two single-stack style tools and the network payloads they use.
 * Both items sit in one deferred item register, which the constructor binds to the mod bus, so
 * they exist only after the host fires registration on that bus. The constructor also adds
 * registerPayloads as a mod-bus listener; it declares five payloads the client sends to the server
 * and one the server sends to the client, each with its type, stream codec and handler.
 */
package top.weldetix.coasterssimulatedextratypes;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import top.weldetix.coasterssimulatedextratypes.item.CoasterStyleToolItem;
import top.weldetix.coasterssimulatedextratypes.item.SupportStyleToolItem;
import top.weldetix.coasterssimulatedextratypes.network.C2SApplyStyleToCurvePacket;
import top.weldetix.coasterssimulatedextratypes.network.C2SApplySupportStylePacket;
import top.weldetix.coasterssimulatedextratypes.network.C2SPickStylePacket;
import top.weldetix.coasterssimulatedextratypes.network.C2SUpdateCoasterToolPacket;
import top.weldetix.coasterssimulatedextratypes.network.C2SUpdateSupportToolPacket;
import top.weldetix.coasterssimulatedextratypes.network.S2CUpdateAnchorPacket;

/**
 * Registers the two style tools and the mod's payloads. The client-only listeners
 * (ClientModelHandler, ClientEvents, TrackInteractionHandler) are bound by their own
 * {@code @EventBusSubscriber} annotations, on the client dist only.
 */
@Mod(CoastersSimulatedExtraTypes.MODID)
public class CoastersSimulatedExtraTypes {
    public static final String MODID = "coasterssimulatedextratypes";

    /**
     * Entries registered here are only suppliers until the register is bound to the mod bus in the
     * constructor; without that call the DeferredItem fields never resolve.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /** Copies a track style onto coaster curves. */
    public static final DeferredItem<CoasterStyleToolItem> COASTER_STYLE_TOOL =
            ITEMS.register("coaster_style_tool", () -> new CoasterStyleToolItem(new Item.Properties().stacksTo(1)));
    /** Copies a support (anchor and girder) style onto anchors. */
    public static final DeferredItem<SupportStyleToolItem> ANCHOR_STYLE_TOOL =
            ITEMS.register("anchor_style_tool", () -> new SupportStyleToolItem(new Item.Properties().stacksTo(1)));

    public CoastersSimulatedExtraTypes(IEventBus modBus) {
        // Must run during construction, before the host fires item registration on the mod bus.
        ITEMS.register(modBus);
        modBus.addListener(CoastersSimulatedExtraTypes::registerPayloads);
    }

    /** The five client-to-server payloads and the one server-to-client payload. */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under version "1", which both sides of a connection
        // must share for these payloads.
        PayloadRegistrar registrar = event.registrar("1");
        // playToServer payloads are decoded with their stream codec and passed to their handle
        // method when they arrive from a client.
        registrar.playToServer(C2SUpdateCoasterToolPacket.TYPE, C2SUpdateCoasterToolPacket.STREAM_CODEC, C2SUpdateCoasterToolPacket::handle);
        registrar.playToServer(C2SPickStylePacket.TYPE, C2SPickStylePacket.STREAM_CODEC, C2SPickStylePacket::handle);
        registrar.playToServer(C2SApplyStyleToCurvePacket.TYPE, C2SApplyStyleToCurvePacket.STREAM_CODEC, C2SApplyStyleToCurvePacket::handle);
        registrar.playToServer(C2SApplySupportStylePacket.TYPE, C2SApplySupportStylePacket.STREAM_CODEC, C2SApplySupportStylePacket::handle);
        registrar.playToServer(C2SUpdateSupportToolPacket.TYPE, C2SUpdateSupportToolPacket.STREAM_CODEC, C2SUpdateSupportToolPacket::handle);
        // The single payload going the other way, from the server to clients.
        registrar.playToClient(S2CUpdateAnchorPacket.TYPE, S2CUpdateAnchorPacket.STREAM_CODEC, S2CUpdateAnchorPacket::handle);
    }
}
