/*
 * Runs the mod end to end on the client dist. A once-per-class setup builds a mod event bus,
 * constructs the mod's entry class on it, binds the client subscriber classes, posts a
 * RegisterEvent for every built-in registry and keeps the payload registrations the mod's
 * listeners added. Each test then gets a fresh server level and player, places anchors whose peer
 * curves are fixed by an overriding subclass, and drives the code through registered payload
 * handlers, item use, screens and posted client events. deliver and roundTrip both find a
 * registration by payload type id, so they depend on joinMod having run first.
 */
package top.weldetix.coasterssimulatedextratypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.track.BezierConnection;
import dev.silvergold.simulatedcoasters.SimulatedCoastersBlocks;
import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import top.weldetix.coasterssimulatedextratypes.client.AnchorBlockBakedModelWrapper;
import top.weldetix.coasterssimulatedextratypes.client.AnchorBlockEntityRenderer;
import top.weldetix.coasterssimulatedextratypes.client.ClientEvents;
import top.weldetix.coasterssimulatedextratypes.client.TrackInteractionHandler;
import top.weldetix.coasterssimulatedextratypes.client.gui.CoasterStyleScreen;
import top.weldetix.coasterssimulatedextratypes.client.gui.SupportStyleScreen;
import top.weldetix.coasterssimulatedextratypes.item.CoasterStyleToolItem;
import top.weldetix.coasterssimulatedextratypes.item.SupportStyleToolItem;
import top.weldetix.coasterssimulatedextratypes.network.C2SApplyStyleToCurvePacket;
import top.weldetix.coasterssimulatedextratypes.network.C2SApplySupportStylePacket;
import top.weldetix.coasterssimulatedextratypes.network.C2SPickStylePacket;
import top.weldetix.coasterssimulatedextratypes.network.C2SUpdateCoasterToolPacket;
import top.weldetix.coasterssimulatedextratypes.network.C2SUpdateSupportToolPacket;
import top.weldetix.coasterssimulatedextratypes.network.S2CUpdateAnchorPacket;

/** Joins the mod as the host does on the client dist, then drives it through its own entry points. */
class CoastersSimulatedExtraTypesTest {
    private static final String MODID = CoastersSimulatedExtraTypes.MODID;
    /**
     * Shared by every test: the bus the entry class was built on, so client registration events
     * posted later in tests reach the listeners the mod and its subscriber classes put on it.
     */
    private static IEventBus modBus;
    /**
     * Filled once in joinMod; deliver and roundTrip search it by type id, and the codec test
     * compares its size with its own sample count, so a duplicate or extra registration shows up
     * there.
     */
    private static List<PayloadRegistrar.Registration<?>> payloads;

    /**
     * Both replaced before each test, so no anchor, block or held item carries over from one test
     * to the next.
     */
    private ServerLevel level;
    private ServerPlayer player;

    /**
     * Order matters here: the container goes into the mod list before the entry class is built on
     * its bus, listeners are bound before RegisterEvent is posted so they receive it, and payload
     * registration is posted last so the collected list includes what every bound listener adds.
     */
    @BeforeAll
    static void joinMod() {
        // markerType limits the bus to events implementing IModBusEvent, which is what a mod bus
        // accepts.
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModList.get().add(new ModContainer(MODID, modBus));
        new CoastersSimulatedExtraTypes(modBus);
        // Bind the @EventBusSubscriber classes the client dist binds, each to the bus it names.
        for (Class<?> subscriber : List.of(ClientModelHandler.class, ClientEvents.class, TrackInteractionHandler.class)) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            // Only classes whose annotation lists Dist.CLIENT are bound; each goes to the mod bus
            // or the game bus according to the bus its annotation names, and a class annotated for
            // the server dist alone would be skipped without notice.
            if (List.of(annotation.value()).contains(Dist.CLIENT)) {
                (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
            }
        }
        // One RegisterEvent per built-in registry, so any listener waiting for a particular
        // registry's event gets it, whichever registry that is.
        for (Registry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
        // post hands back the event it was given, so the registrations the listeners added can be
        // read straight from it.
        payloads = modBus.post(new RegisterPayloadHandlersEvent()).getRegistrations();
    }

    @BeforeEach
    void newWorld() {
        // A new server per test gives an empty overworld, so anchors placed by one test never show
        // up in the next.
        level = new MinecraftServer().overworld();
        player = new ServerPlayer(level, "Builder");
        // The player stands by the anchors the tests click, within reach of them.
        player.setPos(3, 64, 0);
    }

    // ---- helpers ----

    private static ResourceLocation id(String path) {
        // Every identifier the tests look up lives in the mod's own namespace.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    /** Places an anchor whose curves lead to the given peers. */
    private static CoasterAnchorpointBlockEntity anchor(Level level, BlockPos pos, BlockPos... peers) {
        // The anchor block state is set before the entity is attached, so the level holds the
        // anchor block at pos when handlers read its state.
        BlockState state = SimulatedCoastersBlocks.COASTER_ANCHORPOINT.get().defaultBlockState();
        level.setBlock(pos, state, 3);
        // LinkedHashMap keeps the peers in argument order, so iterating the curves, and any walk
        // that follows them, runs in a repeatable order.
        Map<BlockPos, BezierConnection> curves = new LinkedHashMap<>();
        for (BlockPos peer : peers) {
            // Each curve is built from the pair (pos, peer); a link placed from both ends
            // therefore yields two connections, one owned by each anchor.
            curves.put(peer, new BezierConnection(Couple.of(pos, peer)));
        }
        // The anonymous subclass overrides the peer view so the curves come only from the map
        // built above, letting a test set the graph of anchors directly, including loops.
        CoasterAnchorpointBlockEntity anchor = new CoasterAnchorpointBlockEntity(SimulatedCoastersBlocks.COASTER_ANCHORPOINT_BE.get(), pos, state) {
            @Override
            public Map<BlockPos, BezierConnection> getAnchorPeerCurvesView() {
                return curves;
            }
        };
        // Registering the entity with the level is what lets handlers reach it through
        // getBlockEntity at this position.
        level.setBlockEntity(anchor);
        return anchor;
    }

    /**
     * Writes the given tag as the stack's custom data, the same component the payload handlers
     * read and rewrite.
     */
    private static ItemStack tool(Item item, CompoundTag data) {
        ItemStack stack = new ItemStack(item);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, data);
        return stack;
    }

    /**
     * A stack with no custom data reads as an empty tag through CustomData.EMPTY, so assertions
     * about missing keys still work on a bare stack.
     */
    private static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * The context runs queued work at once on the calling thread and returns an already completed
     * future, so a handler's effects are visible as soon as deliver returns.
     */
    private static IPayloadContext context(Player player) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }

    /** Hands the payload to the handler the mod registered for its type, as the network would. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, Player to) {
        // The registration is matched by type id, not by payload class; orElseThrow fails the test
        // when the mod registered nothing for that id.
        PayloadRegistrar.Registration<?> registration = payloads.stream()
                .filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        ((IPayloadHandler<T>) registration.handler()).handle(payload, context(to));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(T payload) {
        // Uses the codec from the registration rather than the payload's own constant, so a
        // payload registered with the wrong codec fails the round trip.
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) payloads.stream()
                .filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        // Encoding and decoding share one buffer, so decode reads from the start exactly what
        // encode wrote.
        registration.codec().encode(buf, payload);
        T decoded = registration.codec().decode(buf);
        // A leftover byte would mean a field was written but never read, which equality of the
        // decoded record alone would not reveal.
        assertEquals(0, buf.readableBytes(), "every written byte is read back");
        return decoded;
    }

    /**
     * Takes alternating keys and values: Strings, Integers and Booleans go in as their own tag
     * types and anything else is cast to CompoundTag, so tag("A", tag("B", 1)) nests B under A. An
     * odd argument count reads past the array on the last key and throws.
     */
    private static CompoundTag tag(Object... keyValues) {
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof String s) tag.putString(key, s);
            else if (value instanceof Integer n) tag.putInt(key, n);
            else if (value instanceof Boolean b) tag.putBoolean(key, b);
            else tag.put(key, (CompoundTag) value);
        }
        return tag;
    }

    /**
     * Connection keys are the two positions' asLong values joined by an underscore; key(a, b) and
     * key(b, a) differ, which is why the tests check both orders.
     */
    private static String key(BlockPos a, BlockPos b) {
        return a.asLong() + "_" + b.asLong();
    }

    // ---- joining ----

    @Test
    void joiningRegistersBothToolsAndTheSixPayloads() {
        // The support tool is registered under the path anchor_style_tool, not a support-named
        // path.
        assertInstanceOf(CoasterStyleToolItem.class, BuiltInRegistries.ITEM.get(id("coaster_style_tool")));
        assertInstanceOf(SupportStyleToolItem.class, BuiltInRegistries.ITEM.get(id("anchor_style_tool")));
        // assertSame checks that the static holder returns the very instance in the registry.
        assertSame(BuiltInRegistries.ITEM.get(id("coaster_style_tool")), CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get());

        // Keyed by id, a duplicate registration would overwrite an entry here; the size check in
        // the codec test is what catches that.
        Map<ResourceLocation, PayloadRegistrar.Direction> directions = new HashMap<>();
        payloads.forEach(r -> directions.put(r.type().id(), r.direction()));
        // Five client-to-server payloads and one server-to-client payload, matching the C2S and
        // S2C prefixes of their classes.
        assertEquals(Map.of(
                id("update_coaster_tool"), PayloadRegistrar.Direction.TO_SERVER,
                id("pick_style"), PayloadRegistrar.Direction.TO_SERVER,
                id("apply_style_to_curve"), PayloadRegistrar.Direction.TO_SERVER,
                id("apply_support_style"), PayloadRegistrar.Direction.TO_SERVER,
                id("update_support_tool"), PayloadRegistrar.Direction.TO_SERVER,
                id("update_anchor"), PayloadRegistrar.Direction.TO_CLIENT), directions);
    }

    @Test
    void everyPayloadComesBackEqualThroughItsRegisteredCodec() {
        // Negative and large coordinates in both positions check that positions survive the packed
        // encoding with their signs.
        BlockPos a = new BlockPos(-30_000, -64, 12);
        BlockPos b = new BlockPos(7, 319, -5);
        // One sample per registered type; a mix of high-alpha, zero and -1 colours and nested
        // compounds covers the varint and tag encodings.
        List<CustomPacketPayload> samples = List.of(
                new C2SUpdateCoasterToolPacket("wooden_cherry", 0xFF3366FF, 0x00ABCDEF, -1, 0, tag("UseTieSkip", true)),
                new C2SPickStylePacket(a, b),
                new C2SApplyStyleToCurvePacket(a, b, true, false),
                new C2SApplySupportStylePacket(b, false, true),
                new C2SUpdateSupportToolPacket("square", 0xFF3366FF, 0, false),
                new S2CUpdateAnchorPacket(a, tag("AnchorStyleConfig", tag("AnchorStyle", "square", "AnchorColor", 0xFF102030), "Note", "§a✔")));
        assertEquals(payloads.size(), samples.size());
        for (CustomPacketPayload sample : samples) {
            // Records compare by component values and tags by content, so equality after the round
            // trip means every field came back.
            assertEquals(sample, roundTrip(sample));
        }
    }

    // ---- the coaster style tool ----

    @Test
    void updateCoasterToolPayloadWritesTheStyleOntoTheHeldTool() {
        ItemStack stack = new ItemStack(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get());
        // The assertions read this same stack object afterwards, so they rely on the handler
        // updating the held stack itself rather than a new one.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        deliver(new C2SUpdateCoasterToolPacket("bm_steel", 0xFF112233, 0xFF112233, 0xFF445566, 0xFF112233, tag("UseTieSkip", true)), player);

        CompoundTag data = data(stack);
        // The style lands under both Style and CoasterStyle, so code reading either key sees the
        // same choice.
        assertEquals("bm_steel", data.getString("Style"));
        assertEquals("bm_steel", data.getString("CoasterStyle"));
        assertEquals(0xFF112233, data.getInt("CoasterBeamColor"));
        assertEquals(0xFF445566, data.getInt("TieColor"));
        assertTrue(data.getBoolean("UseTieSkip"));
        assertFalse(data.getBoolean("UseReverseTieDir"));
        assertTrue(data.getBoolean("MatchBaseColor"));
        assertEquals("§fCoaster Style - §aB&M Steel", stack.get(DataComponents.CUSTOM_NAME).getString());

        // An empty style wipes the style, colours, flags and name, but still records the match.
        deliver(new C2SUpdateCoasterToolPacket("", 1, 2, 3, 4, new CompoundTag()), player);
        data = data(stack);
        // A key set equal to this one-element set proves every other key was removed, not just
        // reset.
        assertEquals(Set.of("MatchBaseColor"), data.getAllKeys());
        assertFalse(data.getBoolean("MatchBaseColor"));
        assertNull(stack.get(DataComponents.CUSTOM_NAME));
    }

    @Test
    void clickingACurveStylesThatConnectionUnderBothKeyOrders() {
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(10, 64, 0);
        // Both ends are placed so each anchor's peer view lists the other, though only anchorA's
        // data is checked.
        CoasterAnchorpointBlockEntity anchorA = anchor(level, a, b);
        anchor(level, b, a);
        player.setItemInHand(InteractionHand.MAIN_HAND, tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(),
                tag("CoasterStyle", "intamin_box", "CoasterBeamColor", 0xFF0000AA, "RailColor", 0xFF00AA00)));

        // Neither shift nor alt is set, so only the single connection between a and b is styled.
        deliver(new C2SApplyStyleToCurvePacket(a, b, false, false), player);

        CompoundTag connections = anchorA.getPersistentData().getCompound("CoasterConnections");
        // The connection is stored under both key orders, so a lookup from either end finds it.
        assertEquals(Set.of(key(a, b), key(b, a)), connections.getAllKeys());
        CompoundTag style = connections.getCompound(key(b, a));
        assertEquals("intamin_box", style.getString("Style"));
        assertEquals(0xFF0000AA, style.getInt("BeamColor"));
        assertEquals(0xFF0000AA, style.getInt("TieColor"), "ties default to the beam colour");
        assertEquals(0xFF00AA00, style.getInt("Rail2Color"), "the second rail defaults to the rail colour");

        // A "none" style clears the connection and drops the empty connections compound.
        player.setItemInHand(InteractionHand.MAIN_HAND, tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), tag("Style", "none")));
        deliver(new C2SApplyStyleToCurvePacket(a, b, false, false), player);
        assertFalse(anchorA.getPersistentData().contains("CoasterConnections"));
    }

    @Test
    void shiftClickingACurveStylesEveryAnchorOfTheChainOnce() {
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(8, 64, 0);
        BlockPos c = new BlockPos(16, 64, 0);
        BlockPos apart = new BlockPos(40, 64, 0);
        // a-b-c-a is a loop, so the walk must stop at anchors it has seen.
        CoasterAnchorpointBlockEntity anchorA = anchor(level, a, b, c);
        CoasterAnchorpointBlockEntity anchorB = anchor(level, b, a, c);
        CoasterAnchorpointBlockEntity anchorC = anchor(level, c, b, a);
        // An anchor with no curves at all, far from the chain, shows the walk follows curves
        // rather than distance.
        CoasterAnchorpointBlockEntity anchorApart = anchor(level, apart);
        CompoundTag style = tag("Style", "rmc_raptor", "BeamColor", 0xFF123456);
        player.setItemInHand(InteractionHand.MAIN_HAND, tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), style));

        // Started from the a-b curve; c is reached only through the peers of a and b.
        deliver(new C2SApplyStyleToCurvePacket(a, b, true, false), player);

        for (CoasterAnchorpointBlockEntity anchor : List.of(anchorA, anchorB, anchorC)) {
            CompoundTag connections = anchor.getPersistentData().getCompound("CoasterConnections");
            assertEquals(4, connections.size(), "both key orders for each of its two curves");
            for (BlockPos peer : anchor.getAnchorPeerCurvesView().keySet()) {
                assertEquals("rmc_raptor", connections.getCompound(key(anchor.getBlockPos(), peer)).getString("Style"));
            }
        }
        assertTrue(anchorApart.getPersistentData().isEmpty());
        // applyChain called directly from b on the already styled chain still returns three, each
        // anchor counted once despite the loop.
        assertEquals(3, ((CoasterStyleToolItem) CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get()).applyChain(level, b, style));
    }

    @Test
    void altClickingACurvePicksItsStyleOntoTheTool() {
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(0, 70, 9);
        CoasterAnchorpointBlockEntity anchorA = anchor(level, a, b);
        // Stored from the other end only: the reversed key must still be found.
        anchorA.getPersistentData().put("CoasterConnections", tag(key(b, a), tag("CoasterStyle", "wooden", "CoasterBeamColor", 0xFF111111, "CoasterRailColor", 0xFF222222)));
        ItemStack stack = tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), tag("Style", "bm_steel"));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // With the alt flag the handler reads from the curve into the tool instead of writing the
        // tool onto the curve.
        deliver(new C2SApplyStyleToCurvePacket(a, b, false, true), player);

        CompoundTag data = data(stack);
        assertEquals("wooden", data.getString("Style"));
        // The stored beam and rail colours come back on the tool as TieColor and Rail2Color as
        // well, since the stored connection had no tie or second-rail colour.
        assertEquals(0xFF111111, data.getInt("TieColor"));
        assertEquals(0xFF222222, data.getInt("Rail2Color"));
        assertFalse(data.getBoolean("MatchBaseColor"));
        assertEquals("§fCoaster Style - §aWooden (Spruce)", stack.get(DataComponents.CUSTOM_NAME).getString());
    }

    @Test
    void pickStyleFallsBackToTheFirstConnectionThenToTheAnchorItself() {
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(5, 64, 5);
        BlockPos unrelated = new BlockPos(99, 64, 99);
        CoasterAnchorpointBlockEntity anchorA = anchor(level, a, b);
        ItemStack stack = tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), new CompoundTag());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // Neither key names the a-unrelated pair, so the pick falls back to a stored connection,
        // here expected to be the one named first.
        anchorA.getPersistentData().put("CoasterConnections", tag("first", tag("Style", "togo_steel"), "second", tag("Style", "log_flume")));
        deliver(new C2SPickStylePacket(a, unrelated), player);
        assertEquals("togo_steel", data(stack).getString("Style"));

        anchorA.getPersistentData().remove("CoasterConnections");
        // With no connections left, a flat Style on the anchor itself is read, and it lands on the
        // tool under CoasterStyle.
        anchorA.getPersistentData().putString("Style", "premier_lsm");
        deliver(new C2SPickStylePacket(a, b), player);
        assertEquals("premier_lsm", data(stack).getString("CoasterStyle"));

        // Nothing stored anywhere: the tool is left without a style.
        anchorA.getPersistentData().remove("Style");
        deliver(new C2SPickStylePacket(a, b), player);
        assertFalse(data(stack).contains("Style"));
        assertNull(stack.get(DataComponents.CUSTOM_NAME));
    }

    @Test
    void handlersIgnoreAPlayerWithoutTheToolAndATargetWithoutAnAnchor() {
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(4, 64, 0);
        CoasterAnchorpointBlockEntity anchorA = anchor(level, a, b);
        // A plain item carrying both tools' keys shows the handlers check the held item's type,
        // not the data it carries.
        ItemStack other = tool(new Item(new Item.Properties()), tag("Style", "bm_steel", "AnchorStyle", "square"));
        player.setItemInHand(InteractionHand.MAIN_HAND, other);
        deliver(new C2SApplyStyleToCurvePacket(a, b, false, false), player);
        deliver(new C2SApplySupportStylePacket(a, false, false), player);
        deliver(new C2SUpdateCoasterToolPacket("bm_steel", 1, 1, 1, 1, new CompoundTag()), player);
        deliver(new C2SUpdateSupportToolPacket("circular", 1, 1, true), player);
        // None of the four payloads touches the anchor, nor the plain item's data or name.
        assertTrue(anchorA.getPersistentData().isEmpty());
        assertEquals(tag("Style", "bm_steel", "AnchorStyle", "square"), data(other));
        assertNull(other.get(DataComponents.CUSTOM_NAME));

        ItemStack coasterTool = tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), tag("Style", "bm_steel"));
        player.setItemInHand(InteractionHand.MAIN_HAND, coasterTool);
        // No anchor exists at (50, 64, 50), so neither the alt pick nor the pick payload alters
        // the tool.
        deliver(new C2SApplyStyleToCurvePacket(new BlockPos(50, 64, 50), b, false, true), player);
        deliver(new C2SPickStylePacket(new BlockPos(50, 64, 50), b), player);
        assertEquals(tag("Style", "bm_steel"), data(coasterTool));

        // On the block itself the tools only pass for other blocks.
        BlockHitResult onAnchor = new BlockHitResult(Vec3.atCenterOf(a), net.minecraft.core.Direction.UP, a, false);
        // Three blocks above b nothing was placed, so a click there hits no anchor.
        BlockHitResult onAir = new BlockHitResult(Vec3.atCenterOf(b.above(3)), net.minecraft.core.Direction.UP, b.above(3), false);
        Item supportTool = CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get();
        assertEquals(InteractionResult.SUCCESS, coasterTool.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, onAnchor)));
        assertEquals(InteractionResult.PASS, coasterTool.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, onAir)));
        assertEquals(InteractionResult.CONSUME, supportTool.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, onAnchor)));
        assertEquals(InteractionResult.PASS, supportTool.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, onAir)));
    }

    // ---- the anchor (support) style tool ----

    @Test
    void applySupportStylePayloadStoresTheStyleInTheAnchorConfig() {
        BlockPos a = new BlockPos(0, 64, 0);
        // Flat AnchorStyle and SupportColor keys are seeded on the anchor so the test can check
        // the handler leaves only AnchorStyleConfig behind.
        CoasterAnchorpointBlockEntity anchorA = anchor(level, a);
        CompoundTag persistent = anchorA.getPersistentData();
        persistent.putString("AnchorStyle", "square");
        persistent.putInt("SupportColor", 7);
        player.setItemInHand(InteractionHand.MAIN_HAND, tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(),
                tag("AnchorStyle", "circular", "AnchorColor", 0xFF112233, "GirderColor", 0)));

        deliver(new C2SApplySupportStylePacket(a, false, false), player);

        assertEquals(Set.of("AnchorStyleConfig"), persistent.getAllKeys(), "the flat keys are dropped");
        // GirderStyle is copied from the anchor style, and the zero GirderColor on the tool is
        // left out of the config rather than stored.
        assertEquals(tag("GirderStyle", "circular", "AnchorStyle", "circular", "AnchorColor", 0xFF112233), persistent.getCompound("AnchorStyleConfig"));
        assertEquals("circular", MyTrackModels.getAnchorStyleFromTag(persistent));
        assertSame(MyTrackModels.GIRDER_CIRCULAR, MyTrackModels.getGirderModelForStyle(MyTrackModels.getGirderStyleFromTag(persistent)));
        // The tint read back from the entity is the AnchorColor now nested in the config.
        assertEquals(0xFF112233, MyTrackModels.getAnchorTintColor(anchorA));

        // An invisible style keeps no colour even though the tool holds one, and records both
        // Hidden and Invisible flags instead.
        player.setItemInHand(InteractionHand.MAIN_HAND, tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), tag("AnchorStyle", "invisible", "AnchorColor", 5)));
        deliver(new C2SApplySupportStylePacket(a, false, false), player);
        assertEquals(tag("AnchorStyle", "invisible", "Hidden", true, "Invisible", true), persistent.getCompound("AnchorStyleConfig"));
        assertTrue(MyTrackModels.getGirderInvisibleFromTag(persistent));

        // The style name is matched without regard to case: NONE removes the config, leaving the
        // persistent data empty.
        player.setItemInHand(InteractionHand.MAIN_HAND, tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), tag("AnchorStyle", "NONE")));
        deliver(new C2SApplySupportStylePacket(a, false, false), player);
        assertTrue(persistent.isEmpty());
    }

    @Test
    void shiftApplyingASupportStyleStylesEveryConnectedAnchorOnce() {
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(6, 64, 0);
        BlockPos c = new BlockPos(12, 64, 0);
        BlockPos apart = new BlockPos(30, 64, 0);
        // b sits between a and c, and c also lists a, though a's own view lists only b; the walk
        // from b must reach both ends without counting any anchor twice.
        List<CoasterAnchorpointBlockEntity> chain = List.of(anchor(level, a, b), anchor(level, b, a, c), anchor(level, c, b, a));
        CoasterAnchorpointBlockEntity anchorApart = anchor(level, apart);
        CompoundTag style = tag("AnchorStyle", "square", "GirderColor", 0xFF00FF00);
        player.setItemInHand(InteractionHand.MAIN_HAND, tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), style));

        deliver(new C2SApplySupportStylePacket(b, true, false), player);

        for (CoasterAnchorpointBlockEntity anchor : chain) {
            assertEquals(tag("GirderStyle", "square", "AnchorStyle", "square", "GirderColor", 0xFF00FF00), anchor.getPersistentData().getCompound("AnchorStyleConfig"));
        }
        assertTrue(anchorApart.getPersistentData().isEmpty());
        // Counting from a, the other end of the chain, gives the same three anchors.
        assertEquals(3, ((SupportStyleToolItem) CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get()).applyChain(level, a, style));
    }

    @Test
    void altClickingAnAnchorPicksItsSupportStyleOntoTheTool() {
        BlockPos a = new BlockPos(0, 64, 0);
        CoasterAnchorpointBlockEntity anchorA = anchor(level, a);
        anchorA.getPersistentData().put("AnchorStyleConfig", tag("AnchorStyle", "square", "AnchorColor", 0xFF101010, "GirderColor", 0xFF202020));
        ItemStack stack = tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), new CompoundTag());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // The anchor's config is copied onto the tool, with MatchSupportColor false here while a
        // girder colour is stored.
        deliver(new C2SApplySupportStylePacket(a, false, true), player);
        assertEquals(tag("AnchorStyle", "square", "AnchorColor", 0xFF101010, "GirderColor", 0xFF202020, "MatchSupportColor", false), data(stack));
        // The custom name uses the style's display name, Square, rather than the stored lowercase
        // key.
        assertEquals("§fAnchor Style - §aSquare", stack.get(DataComponents.CUSTOM_NAME).getString());

        // A hidden anchor reads as "invisible"; without a girder colour the girder matches.
        anchorA.getPersistentData().put("AnchorStyleConfig", tag("AnchorStyle", "circular", "Hidden", true));
        deliver(new C2SApplySupportStylePacket(a, false, true), player);
        assertEquals(tag("AnchorStyle", "invisible", "MatchSupportColor", true), data(stack));
    }

    @Test
    void updateAnchorPayloadReplacesTheClientAnchorDataWithTheSentData() {
        // A client level and local player put the server-to-client handler on the receiving side.
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        LocalPlayer localPlayer = new LocalPlayer(clientLevel, "Viewer");
        BlockPos a = new BlockPos(3, 70, 3);
        CoasterAnchorpointBlockEntity clientAnchor = anchor(clientLevel, a);
        // A key that is absent from the sent tag must be gone afterwards, which shows the handler
        // replaces the data rather than merging into it.
        clientAnchor.getPersistentData().putString("Stale", "yes");
        CompoundTag sent = tag("AnchorStyleConfig", tag("AnchorStyle", "square", "AnchorColor", 0xFF445566));

        // The payload goes through the registered codec first, so the handler works on a decoded
        // tag, as it would from the network.
        deliver(roundTrip(new S2CUpdateAnchorPacket(a, sent)), localPlayer);
        assertEquals(sent, clientAnchor.getPersistentData());
        assertEquals(0xFF445566, MyTrackModels.getAnchorTintColor(clientAnchor));

        // Handed the anchor's own tag (no wire in between), the data survives the replacement.
        deliver(new S2CUpdateAnchorPacket(a, clientAnchor.getPersistentData()), localPlayer);
        assertEquals(sent, clientAnchor.getPersistentData());
        // No anchor at the position: nothing happens.
        deliver(new S2CUpdateAnchorPacket(a.above(), sent), localPlayer);
    }

    @Test
    void theSupportToolScreenSendsItsChoiceToTheServerToolWhichThenStylesAJoinedChain() {
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        LocalPlayer localPlayer = new LocalPlayer(clientLevel, "Viewer");
        ItemStack stack = tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), tag("AnchorStyle", "square", "AnchorColor", 0xFF102030));
        localPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The server holds its own copy of the tool; only the sent payload carries the choice over.
        ItemStack serverStack = tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), data(stack));
        player.setItemInHand(InteractionHand.MAIN_HAND, serverStack);
        Minecraft minecraft = Minecraft.getInstance();

        // Using the tool in the client level opens SupportStyleScreen as the current screen.
        stack.getItem().use(clientLevel, localPlayer, InteractionHand.MAIN_HAND);
        SupportStyleScreen screen = assertInstanceOf(SupportStyleScreen.class, minecraft.screen);
        assertTrue(widgetLabels(screen).contains("§b✔ Square"), "the stored style starts selected");
        // Both boxes show 102030, the anchor colour without its alpha byte, though only
        // AnchorColor is stored on the tool.
        assertEquals(List.of("102030", "102030"), editBoxValues(screen));

        press(screen, "Circular");
        // The first edit box holds the anchor colour; setting it to all zeros is what drives the
        // near-black case checked below.
        editBoxes(screen).get(0).setValue("000000");
        press(screen, "Save");
        // Saving closes the screen and sends the payload that the next line takes from the sent
        // list.
        assertNull(minecraft.screen);
        deliver(roundTrip(PacketDistributor.sentToServer().getLast()), player);
        // Black would read as unset, so it is stored as near-black; the girder follows the anchor.
        assertEquals(tag("AnchorStyle", "circular", "AnchorColor", 0xFF010101, "GirderColor", 0xFF010101, "MatchSupportColor", true), data(serverStack));
        assertEquals("§fAnchor Style - §aCircular", serverStack.get(DataComponents.CUSTOM_NAME).getString());

        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(6, 64, 0);
        List<CoasterAnchorpointBlockEntity> joined = List.of(anchor(level, a, b), anchor(level, b, a));
        // Shift-applied from a, the saved style reaches both joined anchors, with the colours the
        // server tool now holds.
        deliver(new C2SApplySupportStylePacket(a, true, false), player);
        for (CoasterAnchorpointBlockEntity anchor : joined) {
            assertEquals(tag("GirderStyle", "circular", "AnchorStyle", "circular", "AnchorColor", 0xFF010101, "GirderColor", 0xFF010101),
                    anchor.getPersistentData().getCompound("AnchorStyleConfig"));
        }

        // A fresh screen on the client stack; after choosing None the server tool keeps only
        // MatchSupportColor, so the screen sent zero for both colours, which the update handler
        // treats as removals, and the none style also drops the name.
        minecraft.setScreen(new SupportStyleScreen(stack));
        press(minecraft.screen, "None (Default)");
        press(minecraft.screen, "Save");
        deliver(roundTrip(PacketDistributor.sentToServer().getLast()), player);
        assertEquals(tag("MatchSupportColor", true), data(serverStack));
        assertNull(serverStack.get(DataComponents.CUSTOM_NAME));
    }

    @Test
    void theCoasterToolScreenKeepsATickedCustomColourWhenAStyleIsPicked() {
        ItemStack stack = tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), tag("CoasterStyle", "bm_steel", "CoasterBeamColor", 0xFF112233));
        ItemStack serverStack = tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), data(stack));
        player.setItemInHand(InteractionHand.MAIN_HAND, serverStack);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new CoasterStyleScreen(stack));

        // Ticks the rail colour option so the second edit box carries a custom rail colour.
        press(minecraft.screen, "Rail Color");
        // Index 1 is taken to be the rail colour box, counting edit boxes in the screen's child
        // order.
        editBoxes(minecraft.screen).get(1).setValue("445566");
        // Picking a style rebuilds the screen; the ticked box and its colour must survive.
        press(minecraft.screen, "B&M Steel");
        press(minecraft.screen, "Save");
        deliver(roundTrip(PacketDistributor.sentToServer().getLast()), player);
        // The rail colour arrives on the server tool with full alpha added to the typed digits.
        assertEquals(0xFF445566, data(serverStack).getInt("CoasterRailColor"));
    }

    /**
     * Casts every child to AbstractWidget, so a screen holding any other kind of child would throw
     * here.
     */
    private static List<String> widgetLabels(net.minecraft.client.gui.screens.Screen screen) {
        List<String> labels = new ArrayList<>();
        screen.children().forEach(c -> labels.add(((AbstractWidget) c).getMessage().getString()));
        return labels;
    }

    private static List<EditBox> editBoxes(net.minecraft.client.gui.screens.Screen screen) {
        return screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    private static List<String> editBoxValues(net.minecraft.client.gui.screens.Screen screen) {
        return editBoxes(screen).stream().map(EditBox::getValue).toList();
    }

    /**
     * Iterates over a copy because pressing can rebuild the screen's children; matching by
     * endsWith lets a label carry a prefix such as the selection mark.
     */
    private static void press(net.minecraft.client.gui.screens.Screen screen, String label) {
        for (var child : List.copyOf(screen.children())) {
            if (child instanceof AbstractButton button && button.getMessage().getString().endsWith(label)) {
                button.onPress();
                return;
            }
        }
        // Listing every label in the failure message shows which buttons the screen did hold.
        throw new AssertionError("no button " + label + " in " + widgetLabels(screen));
    }

    @Test
    void toolTooltipsListTheHeldStyleAndOnlyTheColoursThatDiffer() {
        List<Component> lines = new ArrayList<>();
        ItemStack coaster = tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(),
                tag("Style", "bm_steel", "BeamColor", 0xFF112233, "RailColor", 0x445566, "TieColor", 0x778899));
        // Colours print as a hash and six hex digits, without alpha; each of the three colours
        // here is listed since each differs from the others.
        coaster.getItem().appendHoverText(coaster, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        assertEquals(List.of("§7Hold §e[Shift]§7 for controls info...", "§8Style: §fbm_steel", "§8Base Color: §f#112233",
                "§8Rail Color: §f#445566", "§8Tie Color: §f#778899"), lines.stream().map(Component::getString).toList());

        lines.clear();
        ItemStack support = tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), tag("AnchorStyle", "square", "AnchorColor", 0x123456));
        support.getItem().appendHoverText(support, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        // The support tooltip starts with an extra first line and prints the girder as #000000
        // even though no girder colour is stored.
        assertEquals(List.of("§cExperimental", "§7Hold §e[Shift]§7 for controls info...", "§8Type: §fsquare",
                "§8 Anchor Color: §f#123456", "§8Girder Color: §f#000000"), lines.stream().map(Component::getString).toList());
    }

    // ---- the client-side listeners ----

    @Test
    void toolTintsFollowTheColoursOnTheStack() {
        ItemColors itemColors = new ItemColors();
        // Posting the registration event lets the mod's listener install its item tint handlers
        // into this ItemColors.
        modBus.post(new RegisterColorHandlersEvent.Item(itemColors, new BlockColors()));

        ItemStack coaster = tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), tag("CoasterBeamColor", 0x112233, "CoasterRailColor", 0x445566));
        // Layers 1 to 5: with no tie colour the first two layers take the beam colour and the next
        // two the rail colour; with one, layers 1 to 3 take beam, rail and tie and the rest give
        // -1, meaning no tint. Stored RGB gains full alpha.
        assertEquals(List.of(0xFF112233, 0xFF112233, 0xFF445566, 0xFF445566, -1), tints(itemColors, coaster));
        coaster = tool(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get(), tag("CoasterBeamColor", 0x112233, "CoasterRailColor", 0x445566, "TieColor", 0x778899));
        assertEquals(List.of(0xFF112233, 0xFF445566, 0xFF778899, -1, -1), tints(itemColors, coaster));

        ItemStack support = tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), tag("AnchorStyle", "circular", "AnchorColor", 0xAA0000));
        assertEquals(List.of(0xFFAA0000, -1, -1, -1, -1), tints(itemColors, support));
        support = tool(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get(), tag("AnchorStyle", "invisible", "AnchorColor", 0xAA0000));
        // An invisible style drops the anchor tint even though a colour is stored.
        assertEquals(List.of(-1, -1, -1, -1, -1), tints(itemColors, support));
    }

    /**
     * Queries tint layers 1 to 5; layer 0 is never asked for.
     */
    private static List<Integer> tints(ItemColors colors, ItemStack stack) {
        List<Integer> tints = new ArrayList<>();
        for (int layer = 1; layer <= 5; layer++) {
            tints.add(colors.getColor(stack, layer));
        }
        return tints;
    }

    @Test
    void clientListenersTintAnchorsWrapTheirModelsAndRegisterTheRenderer() {
        BlockPos a = new BlockPos(1, 64, 1);
        CoasterAnchorpointBlockEntity anchorA = anchor(level, a);
        anchorA.getPersistentData().put("AnchorStyleConfig", tag("AnchorStyle", "square", "AnchorColor", 0xFF334455));
        BlockColors blockColors = new BlockColors();
        modBus.post(new RegisterColorHandlersEvent.Block(blockColors));
        BlockState state = anchorA.getBlockState();
        // Tint index 0 with a level and position gives the anchor's colour; index 1, or no level
        // and position, gives opaque white.
        assertEquals(0xFF334455, blockColors.getColor(state, level, a, 0));
        assertEquals(0xFFFFFFFF, blockColors.getColor(state, level, a, 1));
        assertEquals(0xFFFFFFFF, blockColors.getColor(state, null, null, 0));

        // The additional-models event must list the custom anchor model and the track part models
        // so they get baked.
        ModelEvent.RegisterAdditional additional = modBus.post(new ModelEvent.RegisterAdditional(new LinkedHashSet<>()));
        assertTrue(additional.getModels().contains(ClientModelHandler.CUSTOM_ANCHOR_MRL));
        assertTrue(additional.getModels().contains(ModelResourceLocation.standalone(id("block/track/rmc_ibox/rmc_ibox_left_rail"))));

        BakedModel missing = Minecraft.getInstance().getModelManager().getMissingModel();
        ModelResourceLocation anchorModel = new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("simulatedcoasters", "coaster_anchorpoint"), "facing=up");
        ModelResourceLocation otherModel = new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("simulatedcoasters", "coaster_track"), "");
        // A HashMap copy because the listener replaces entries in the map it is given, which
        // Map.of alone would refuse.
        Map<ModelResourceLocation, BakedModel> baked = new HashMap<>(Map.of(anchorModel, missing, otherModel, missing, ClientModelHandler.CUSTOM_ANCHOR_MRL, missing));
        modBus.post(new ModelEvent.ModifyBakingResult(baked));
        // Only the anchorpoint block model is wrapped; an unrelated model and the custom anchor
        // model itself stay exactly as baked.
        assertInstanceOf(AnchorBlockBakedModelWrapper.class, baked.get(anchorModel));
        assertSame(missing, baked.get(otherModel));
        assertSame(missing, baked.get(ClientModelHandler.CUSTOM_ANCHOR_MRL));

        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        BlockEntityRendererProvider<?> provider = renderers.getBlockEntityRenderers().get(SimulatedCoastersBlocks.COASTER_ANCHORPOINT_BE.get());
        // The provider registered for the anchor entity type builds the mod's renderer.
        assertInstanceOf(AnchorBlockEntityRenderer.class, provider.create(new BlockEntityRendererProvider.Context()));
    }

    @Test
    void anchorStyleReadersGiveTopLevelAnchorKeysButNestedGirderKeysPrecedence() {
        // Every key is set at the top level and again inside AnchorStyleConfig with different
        // values, to show which level each reader takes.
        CompoundTag both = tag("AnchorStyle", "square", "AnchorColor", 1, "GirderStyle", "square", "GirderColor", 2,
                "AnchorStyleConfig", tag("AnchorStyle", "circular", "AnchorColor", 3, "GirderStyle", "circular", "GirderColor", 4, "Invisible", false));
        // Invisible is true at the top level but false in the config, and the reader below returns
        // the nested false.
        both.putBoolean("Invisible", true);
        assertEquals("square", MyTrackModels.getAnchorStyleFromTag(both));
        assertEquals(1, MyTrackModels.getAnchorColorFromTag(both));
        assertEquals("circular", MyTrackModels.getGirderStyleFromTag(both));
        assertEquals(4, MyTrackModels.getGirderColorFromTag(both));
        assertFalse(MyTrackModels.getGirderInvisibleFromTag(both));
        // An empty tag yields an empty anchor style rather than null.
        assertEquals("", MyTrackModels.getAnchorStyleFromTag(new CompoundTag()));
        // The invisible style has no girder model at all.
        assertNull(MyTrackModels.getGirderModelForStyle("invisible"));
    }
}
