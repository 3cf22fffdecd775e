/*
 * Exercises one library part against a server started once for the whole class: chunked payload
 * transfer, graph nodes run through a small test context, wire routing and label fitting, Lua
 * editing helpers, media playlists, hologram sampling and selection explanations. The server and
 * host are static, so the tests share one world. Tests that change the world use their own block
 * positions and their own command and block names. Each test otherwise builds its own inputs and
 * checks only the results the library returns or sends.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.graph.ColorGraphNode;
import com.solraro.gadgetsandgizmos.lib.graph.CommandExecutionPolicy;
import com.solraro.gadgetsandgizmos.lib.graph.CommandGraphNode;
import com.solraro.gadgetsandgizmos.lib.graph.GradientGraphNode;
import com.solraro.gadgetsandgizmos.lib.graph.GraphExecutionContext;
import com.solraro.gadgetsandgizmos.lib.graph.GraphHostServices;
import com.solraro.gadgetsandgizmos.lib.graph.GraphServiceKey;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.LuaGraphNode;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphTextLayout;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramChunk;
import com.solraro.gadgetsandgizmos.lib.hologram.SurfaceHologramSampler;
import com.solraro.gadgetsandgizmos.lib.media.MediaSession;
import com.solraro.gadgetsandgizmos.lib.network.PayloadTransferChannel;
import com.solraro.gadgetsandgizmos.lib.script.LuaIndentation;
import com.solraro.gadgetsandgizmos.lib.script.LuaSyntax;
import com.solraro.gadgetsandgizmos.lib.text.UserMessageException;
import com.mojang.brigadier.Command;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of library part 004 not covered elsewhere, through the library's own code, joined as the host joins it. */
class Part004JobsTest {
    /**
     * Shared by every test and set once in join(), so tests that touch the world see each other's
     * blocks and registered commands.
     */
    private static Host host;
    private static MinecraftServer server;

    @BeforeAll
    static void join() throws Exception {
        // JUnit runs this once before any test, and every test reads the server it starts through
        // the static field.
        host = Host.join(Dist.DEDICATED_SERVER);
        server = host.startServer();
    }

    /**
     * A payload that only carries raw bytes, so the transfer test can compare what went out with
     * what came back byte for byte.
     */
    record Blob(byte[] data) implements CustomPacketPayload {
        static final Type<Blob> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "part004_blob"));
        /**
         * The codec writes the array with its length in front and reads it back the same way, so a
         * decoded Blob has exactly the bytes that were sent.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Blob> CODEC =
            StreamCodec.of((buf, blob) -> buf.writeByteArray(blob.data), buf -> new Blob(buf.readByteArray()));

        @Override
        public Type<Blob> type() {
            return TYPE;
        }
    }

    /** A large payload leaves in 24 KiB chunks, two per server tick (the library's tick flush), and is put together again on the other side. */
    @Test
    void payloadTransfersSplitLargePayloadsAndFlushThemOnTheServerTick() {
        // The channel is registered before the handler, so the first registration on this
        // registrar is the channel's own chunk payload, which the client-side part below relies
        // on.
        PayloadTransferChannel channel = new PayloadTransferChannel(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "part004_transfer"));
        PayloadRegistrar registrar = new PayloadRegistrar("1");
        channel.register(registrar);
        List<Blob> received = new ArrayList<>();
        // The handler only collects whole Blobs, so the single entry expected later shows that the
        // chunks were joined before the handler saw them.
        channel.playToClient(registrar, Blob.TYPE, Blob.CODEC, (blob, ctx) -> received.add(blob));
        ServerPlayer player = Host.player(server.overworld(), "receiver");
        // The list the distributor fills for this player; it is cleared here and after each step
        // so each size check counts only the packets of that step.
        List<CustomPacketPayload> sent = PacketDistributor.sentTo(player);
        sent.clear();

        // A small payload goes out as it is.
        channel.sendToPlayer(player, new Blob(new byte[] {1, 2, 3}));
        assertEquals(1, sent.size());
        assertTrue(sent.getFirst() instanceof Blob);
        sent.clear();

        // 60,000 bytes is more than two 24 KiB chunks (49,152 bytes) and no more than three, so
        // three chunks are expected: two on the first tick flush, the last on the second, and none
        // on the third.
        byte[] big = new byte[60_000];
        // The bytes vary with their position, so a chunk that is lost, doubled or put back in the
        // wrong order makes the final array comparison fail.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        channel.sendToPlayer(player, new Blob(big));
        // Nothing leaves at send time for a large payload; the chunks wait for the server tick
        // event posted next.
        assertTrue(sent.isEmpty());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        assertEquals(2, sent.size());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        assertEquals(3, sent.size());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        assertEquals(3, sent.size());

        // The client side: each chunk decoded by the channel's codec and handed to its handler.
        PayloadRegistrar.Registration<?> chunks = registrar.getRegistrations().getFirst();
        Connection connection = new Connection();
        // A client-side context whose flow is clientbound, matching the direction the chunks were
        // sent in.
        IPayloadContext client = new IPayloadContext() {
            @Override public Player player() { return player; }
            // Runs queued work at once, so received is already filled when the assertions after
            // the loop run.
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
            @Override public Connection connection() { return connection; }
            @Override public PacketFlow flow() { return PacketFlow.CLIENTBOUND; }
        };
        // Every recorded chunk goes through encode, decode and the handler in the order it was
        // sent.
        for (CustomPacketPayload chunk : sent) deliver(chunks, chunk, client);
        assertEquals(1, received.size());
        assertTrue(java.util.Arrays.equals(big, received.getFirst().data()));

        // A chunk arriving the wrong way is refused.
        IPayloadContext wrongWay = Host.from(player);
        // The same first chunk that was accepted above is used here, so only the context's
        // direction differs and the refusal comes from that alone.
        assertThrows(IllegalArgumentException.class, () -> deliver(chunks, sent.getFirst(), wrongWay));
    }

    /**
     * Sends one payload through the registration's codec into a fresh buffer and decodes it again,
     * so the handler gets a rebuilt object, as it would from the network. The raw types let one
     * helper serve a registration of any payload type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(PayloadRegistrar.Registration<?> registration, CustomPacketPayload payload, IPayloadContext ctx) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        StreamCodec codec = registration.codec();
        codec.encode(buf, payload);
        ((net.neoforged.neoforge.network.handling.IPayloadHandler) registration.handler()).handle((CustomPacketPayload) codec.decode(buf), ctx);
    }

    /** A graph host: per-node state, a trigger flag and the services it offers. */
    private static final class Context implements GraphExecutionContext {
        /**
         * Keyed per-node state that a node reads and writes between runs; the command test relies
         * on it to keep the last output.
         */
        final Map<String, GraphValue> state = new HashMap<>();
        final Map<GraphServiceKey<?>, Object> services = new HashMap<>();
        /**
         * Set by the test to mark a run as triggered; nodes read it through executionTriggered().
         */
        boolean triggered;

        /**
         * A fixed tick, so no node behaviour in these tests depends on time.
         */
        @Override public long tick() { return 0; }
        @Override public boolean executionTriggered() { return triggered; }
        @Override public GraphValue state(String key) { return state.get(key); }
        @Override public void state(String key, GraphValue value) { state.put(key, value); }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> service(GraphServiceKey<T> key) {
            // An absent key gives an empty Optional, the same answer as a host without that
            // service. The cast holds only because each put below pairs a key with a value of its
            // key's type.
            return Optional.ofNullable((T) services.get(key));
        }
    }

    /** The command node runs its command from its host block only on a trigger and while the policy allows it; results stay until the next trigger. */
    @Test
    void commandNodeRunsOnATriggerWhileThePolicyAllowsIt() {
        ServerLevel level = server.overworld();
        List<BlockPos> ranAt = new ArrayList<>();
        // The test command records the block holding the source position and replies "echoed", so
        // the node's position and output can both be checked.
        server.getCommands().getDispatcher().register(Commands.literal("part004echo").executes(ctx -> {
            ranAt.add(BlockPos.containing(ctx.getSource().getPosition()));
            ctx.getSource().sendSuccess(() -> Component.literal("echoed"), false);
            return Command.SINGLE_SUCCESS;
        }));
        // The host block entity sits at (4, 70, 4); the command is expected to run from that
        // block.
        BlockEntity host = new BlockEntity(null, new BlockPos(4, 70, 4), Blocks.STONE.defaultBlockState());
        level.setBlockEntity(host);
        Context context = new Context();
        context.services.put(GraphHostServices.BLOCK_ENTITY, host);
        // A one-element array, so the policy lambda sees later changes to allowed[0].
        boolean[] allowed = {true};
        context.services.put(GraphHostServices.COMMAND_EXECUTION, (CommandExecutionPolicy) () -> allowed[0]);
        // The command carries spaces and a leading slash; it runs below, so the node accepts input
        // in this form.
        Map<String, GraphValue> inputs = Map.of("command", GraphValue.string("  /part004echo "));

        // Not triggered yet: success is false and the command does not run.
        assertEquals(GraphValue.bool(false), CommandGraphNode.execute(context, inputs).get("success"));
        assertTrue(ranAt.isEmpty());
        context.triggered = true;
        Map<String, GraphValue> ran = CommandGraphNode.execute(context, inputs);
        // The command ran once, from the host block's position.
        assertEquals(List.of(new BlockPos(4, 70, 4)), ranAt);
        assertEquals("echoed", ran.get("output").asString());
        assertEquals(GraphValue.bool(true), ran.get("success"));
        context.triggered = false;
        // A run without a trigger still returns the output kept from the last triggered run.
        assertEquals("echoed", CommandGraphNode.execute(context, inputs).get("output").asString());

        // An unknown command fails; turning the policy off clears what was kept.
        context.triggered = true;
        // Triggered with an unknown command: success is false and ranAt stays unchanged.
        assertEquals(GraphValue.bool(false), CommandGraphNode.execute(context, Map.of("command", GraphValue.string("nosuch"))).get("success"));
        allowed[0] = false;
        Map<String, GraphValue> off = CommandGraphNode.execute(context, inputs);
        // With the policy off, even a triggered run returns an empty output and runs nothing, so
        // ranAt still holds its single entry.
        assertEquals("", off.get("output").asString());
        assertEquals(1, ranAt.size());
    }

    /** The colour, gradient and Lua nodes: colour forms, gradient sampling on its 0..100 scale, and the Lua node's port rules. */
    @Test
    void colourGradientAndLuaNodesFollowTheirRules() {
        // 0x80FF8000 splits into alpha 0x80 = 128 and red, green and blue 0xFF, 0x80 and 0x00 =
        // 255, 128 and 0; the hex form leaves the alpha out.
        Map<String, GraphValue> color = ColorGraphNode.execute(0x80FF8000);
        assertEquals("#FF8000", color.get("hex").asString());
        assertEquals(GraphValue.list(List.of(255, 128, 0)), color.get("rgb"));
        assertEquals(128.0, color.get("alpha").asNumber());

        // An empty tag is enough to compile a gradient, and the checks below use only its clamping
        // and alpha.
        GradientGraphNode.Compiled gradient = GradientGraphNode.compile(new CompoundTag());
        // Positions outside 0..100 are clamped: -5 gives the colour at 0 and 1000 gives the colour
        // at 100.
        assertEquals(gradient.color(0), gradient.color(-5));
        assertEquals(gradient.color(100), gradient.color(1000));
        // NaN falls back to the colour at 0 instead of giving an undefined sample.
        assertEquals(gradient.color(0), gradient.color(Double.NaN));
        // Only the top byte is compared, so this checks that the sample is fully opaque, whatever
        // its colour.
        assertEquals(0xFF000000, gradient.color(50) & 0xFF000000);
        // The gradient value is a map with one entry per sample, RESOLUTION entries in all.
        assertEquals(GradientGraphNode.RESOLUTION, ((Map<?, ?>) gradient.gradient().value()).size());

        CompoundTag lua = new CompoundTag();
        lua.putString(LuaGraphNode.SOURCE, LuaGraphNode.DEFAULT_SOURCE);
        CompoundTag outputs = new CompoundTag();
        outputs.putString("result", "number");
        lua.put("DynamicOutputs", outputs);
        // A declared output with a supported type shows up as a port.
        assertTrue(LuaGraphNode.ports(lua, true).containsKey("result"));
        outputs.putString("busy", "number");
        assertEquals("Script port 'busy' is reserved", LuaGraphNode.validation(lua));
        // Each faulty entry is removed before the next one is added, so every validation message
        // comes from exactly one fault.
        outputs.remove("busy");
        outputs.putString("odd", "teapot");
        assertEquals("Unsupported type for script port 'odd'", LuaGraphNode.validation(lua));
        outputs.remove("odd");
        // 32,769 characters is one past the 32,768 limit that the message names.
        lua.putString(LuaGraphNode.SOURCE, "x".repeat(32769));
        assertEquals("Script exceeds 32768 characters", LuaGraphNode.validation(lua));
    }

    /** Wires route around the nodes in their way, and labels are cut to their width. */
    @Test
    void wiresRouteAroundNodesAndLabelsFitTheirWidth() {
        // The wall lies between the two endpoints, on the direct path from one to the other.
        GraphWireGeometry.Bounds wall = new GraphWireGeometry.Bounds(40, -50, 60, 50);
        // The two direction vectors point each endpoint toward the other, so a direct wire would
        // run straight through the wall.
        GraphWireGeometry.Endpoint from = new GraphWireGeometry.Endpoint(new GraphWireGeometry.Point(0, 0), new GraphWireGeometry.Point(1, 0));
        GraphWireGeometry.Endpoint to = new GraphWireGeometry.Endpoint(new GraphWireGeometry.Point(100, 0), new GraphWireGeometry.Point(-1, 0));
        // Both routing modes must keep their endpoints exactly and stay clear of the wall; the
        // mode name labels a failure.
        for (GraphWireGeometry.Mode mode : List.of(GraphWireGeometry.Mode.STRAIGHT, GraphWireGeometry.Mode.BEZIER)) {
            GraphWireGeometry.Path path = GraphWireGeometry.route(from, to, List.of(wall), mode, 4);
            assertEquals(new GraphWireGeometry.Point(0, 0), path.points().getFirst());
            assertEquals(new GraphWireGeometry.Point(100, 0), path.points().getLast());
            assertFalse(path.intersects(wall), mode.name());
        }
        assertEquals("hello", GraphTextLayout.ellipsize("hello", String::length, 5));
        // With length as the width, "hel..." is 3 + 3 = 6 characters and fits a width of 6.
        assertEquals("hel...", GraphTextLayout.ellipsize("hello world", String::length, 6));
        // A width of 2 cannot hold even the 3-character ellipsis, so nothing is returned.
        assertEquals("", GraphTextLayout.ellipsize("hello", String::length, 2));
    }

    /** The editor indents after a block opener, snaps closers to their opener, and colours keywords, strings and comments. */
    @Test
    void luaEditorIndentsBlocksAndHighlightsTokens() {
        String text = "function f()\n\tif x then";
        // After "if x then", which is already one tab deep, the new line gets one more level, two
        // tabs in all.
        assertEquals("\t\t", LuaIndentation.newLineIndent(text, text.length()));
        // 12 is the full length of "function f()", so the indent is asked for at the end of that
        // line.
        assertEquals("\t", LuaIndentation.newLineIndent("function f()", 12));
        String unaligned = "function f()\n\tif x then\n\t\ty()\n\t\t\tend\nend";
        // The "end" of the if block carries three tabs; aligning closers gives it the one tab of
        // its "if" line. The outer "end" already matches its function.
        LuaIndentation.Edit edit = LuaIndentation.alignClosers(unaligned, 0, unaligned.length());
        assertEquals("function f()\n\tif x then\n\t\ty()\n\tend\nend", edit.source());
        // The edit's cursor ends at the end of the rewritten text, which is two characters shorter
        // than the input.
        assertEquals(edit.source().length(), edit.cursor());
        // Six leading spaces become two, so one outdent takes away four spaces.
        assertEquals("  x", LuaIndentation.outdent("      x"));

        String src = "local s = \"end\" -- if\nreturn 42";
        // The checks below show that the spans start at 0 and reach the end of the text.
        List<LuaSyntax.Span> spans = LuaSyntax.spans(src);
        assertEquals(0, spans.getFirst().start());
        assertEquals(src.length(), spans.getLast().end());
        Map<String, LuaSyntax.Kind> kinds = new HashMap<>();
        for (LuaSyntax.Span span : spans) kinds.put(src.substring(span.start(), span.end()), span.kind());
        assertEquals(LuaSyntax.Kind.KEYWORD, kinds.get("local"));
        // "end" inside quotes is part of the string span, and "if" after "--" is part of the
        // comment span, so neither is taken as a keyword.
        assertEquals(LuaSyntax.Kind.STRING, kinds.get("\"end\""));
        assertEquals(LuaSyntax.Kind.COMMENT, kinds.get("-- if"));
        assertEquals(LuaSyntax.Kind.NUMBER, kinds.get("42"));
    }

    /** A media session plays its playlist, carries a track's overrun into the next ones, and survives its tag. */
    @Test
    void mediaSessionsPlayTheirPlaylistAndCarryOverruns() {
        ResourceLocation a = ResourceLocation.withDefaultNamespace("music_disc_a");
        ResourceLocation b = ResourceLocation.withDefaultNamespace("music_disc_b");
        ResourceLocation c = ResourceLocation.withDefaultNamespace("music_disc_c");
        ResourceLocation gone = ResourceLocation.withDefaultNamespace("music_disc_gone");
        Map<ResourceLocation, Integer> lengths = Map.of(a, 100, b, 50, c, 200);
        java.util.function.ToIntFunction<ResourceLocation> length = disc -> lengths.getOrDefault(disc, 0);
        MediaSession session = new MediaSession();
        java.util.UUID list = session.create("Road trip");
        // Each disc is toggled into the list; the length function gives a: 100, b: 50 and c: 200
        // ticks.
        for (ResourceLocation disc : List.of(a, b, c)) session.toggle(list, disc, 0, length);
        // A disc the length function does not know gets 0 and is refused with a message for the
        // user.
        assertThrows(UserMessageException.class, () -> session.toggle(list, gone, 0, length));
        // Playlist names clash regardless of case, so "road TRIP" is refused next to "Road trip".
        assertThrows(UserMessageException.class, () -> session.create("road TRIP"));

        session.select(list, 0, length);
        assertEquals(a, session.playback().discId());
        assertTrue(session.playback().playing());
        // At 50 ticks a is still inside its 100 ticks and false comes back; the true below matches
        // the move on to c.
        assertFalse(session.advance(50, length));
        // A overran by 420 ticks: one cycle is 350, so 70 remain; B takes 50 and C starts at 20.
        assertTrue(session.advance(520, length));
        assertEquals(c, session.playback().discId());
        assertEquals(20, session.playback().offsetTicks());

        // A round trip through the tag must keep the playlists, the selection and the playback
        // state equal.
        MediaSession copy = MediaSession.fromTag(session.toTag());
        assertEquals(session.playlists(), copy.playlists());
        assertEquals(session.selected(), copy.selected());
        assertEquals(session.playback(), copy.playback());
    }

    /** Removing the playing disc starts the next available one, even with an unavailable disc before it. */
    @Test
    void removingThePlayingDiscStartsTheNextAvailableOne() {
        ResourceLocation gone = ResourceLocation.withDefaultNamespace("music_disc_gone");
        ResourceLocation a = ResourceLocation.withDefaultNamespace("music_disc_a");
        ResourceLocation b = ResourceLocation.withDefaultNamespace("music_disc_b");
        ResourceLocation c = ResourceLocation.withDefaultNamespace("music_disc_c");
        // A mutable map, so gone can be added while it still has a length and then be made
        // unavailable by removing it.
        Map<ResourceLocation, Integer> lengths = new java.util.HashMap<>(Map.of(gone, 10, a, 100, b, 50, c, 200));
        java.util.function.ToIntFunction<ResourceLocation> length = disc -> lengths.getOrDefault(disc, 0);
        MediaSession session = new MediaSession();
        java.util.UUID list = session.create("Mix");
        for (ResourceLocation disc : List.of(gone, a, b, c)) session.toggle(list, disc, 0, length);
        // From here on gone has length 0 and counts as unavailable.
        lengths.remove(gone);
        session.select(list, 0, length);
        // Toggling a, the disc that is now playing, takes it out of the list; playback then goes
        // to b.
        session.toggle(list, a, 5, length);
        assertEquals(b, session.playback().discId());
    }

    /**
     * Registered when the class loads, so the block exists before any test uses it; maskOre below
     * treats it as an ore.
     */
    private static final net.minecraft.world.level.block.Block ORE = net.minecraft.core.Registry.register(
        net.minecraft.core.registries.BuiltInRegistries.BLOCK, "gadgetsngizmos:part004_test_ore",
        new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()));

    /** Hologram sampling keeps the exposed surface of a chunk with its visible faces, and hides ores under the surface. */
    @Test
    void hologramSamplingKeepsTheExposedSurfaceAndMasksOres() {
        ServerLevel level = server.overworld();
        // A stone column from y 60 to y 64 at x 50, z 50, whose top block at y 64 is the exposed
        // one.
        for (int y = 60; y <= 64; y++) level.setBlock(new BlockPos(50, y, 50), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        HologramChunk chunk = SurfaceHologramSampler.sample(level, new ChunkPos(new BlockPos(50, 64, 50)), false);
        HologramChunk.SurfaceBlock top = chunk.blocks().stream().filter(block -> block.pos().getY() == 64).findFirst().orElseThrow();
        // Block positions in the sample are local to the chunk: 50 & 15 = 2 for both x and z.
        assertEquals(new BlockPos(50 & 15, 64, 50 & 15), top.pos());
        // Faces are a bit mask with one bit per Direction ordinal; the top block must have its UP
        // bit set.
        assertTrue((top.faces() & 1 << net.minecraft.core.Direction.UP.ordinal()) != 0);

        net.minecraft.world.level.block.state.BlockState ore = ORE.defaultBlockState();
        // With masking on and a surface at 64, an ore at y 12 is shown as stone and one at y -5 as
        // deepslate.
        assertEquals(Blocks.STONE.defaultBlockState(), SurfaceHologramSampler.maskOre(ore, 12, 64, true));
        assertEquals(Blocks.DEEPSLATE.defaultBlockState(), SurfaceHologramSampler.maskOre(ore, -5, 64, true));
        // At y 70 the ore is above the surface height of 64 and is left as it is.
        assertEquals(ore, SurfaceHologramSampler.maskOre(ore, 70, 64, true));
        // With the last flag false, even a buried ore is returned unchanged.
        assertEquals(ore, SurfaceHologramSampler.maskOre(ore, 12, 64, false));

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        chunk.encode(buf);
        // An encode and decode round trip must keep the same surface.
        assertTrue(chunk.hasSameSurface(HologramChunk.decode(buf)));
    }

    /**
     * Minimal graph records that give the analyser node ids, node types and port-to-port edges.
     */
    record GNode(String id, String type) implements com.solraro.gadgetsandgizmos.lib.graph.GraphModel.Node {}

    record GEdge(String id, String fromNode, String fromPort, String toNode, String toPort) implements com.solraro.gadgetsandgizmos.lib.graph.GraphModel.Edge {}

    record Graph(List<GNode> nodes, List<GEdge> edges) implements com.solraro.gadgetsandgizmos.lib.graph.GraphModel<GNode, GEdge> {}

    /** A selection is explained in words: what each node does with where its inputs come from; a selection past the limits is refused. */
    @Test
    void explanationsDescribeTheSelectedNodes() {
        // The chain speed.value to double.a to double.result to show.value; only double and show
        // are selected below, so speed lies outside.
        Graph graph = new Graph(List.of(new GNode("speed", "source"), new GNode("double", "multiply"), new GNode("show", "action")),
            List.of(new GEdge("e1", "speed", "value", "double", "a"), new GEdge("e2", "double", "result", "show", "value")));
        // Every node gets the same ports, and only the operation and the literals depend on its
        // type.
        com.solraro.gadgetsandgizmos.lib.graph.explain.GraphSemanticProvider<GNode> provider = node -> {
            var definition = new com.solraro.gadgetsandgizmos.lib.graph.GraphNodeDefinition("test:" + node.type(), "data",
                Map.of("a", "number", "b", "number", "value", "number"), Map.of("value", "number", "result", "number"), false);
            var operation = switch (node.type()) {
                case "source" -> com.solraro.gadgetsandgizmos.lib.graph.explain.GraphNodeMeaning.Operation.SOURCE;
                case "multiply" -> com.solraro.gadgetsandgizmos.lib.graph.explain.GraphNodeMeaning.Operation.MULTIPLY;
                default -> com.solraro.gadgetsandgizmos.lib.graph.explain.GraphNodeMeaning.Operation.ACTION;
            };
            // Only the multiply node has a literal, b = 2, which the explanation reports as "by
            // 2".
            Map<String, String> literals = node.type().equals("multiply") ? Map.of("b", "2") : Map.of();
            return new com.solraro.gadgetsandgizmos.lib.graph.explain.GraphNodeMeaning(definition, node.id(), operation, literals,
                Map.of(), Map.of(), List.of(), Map.of(), java.util.Set.of(), List.of());
        };
        var analysis = com.solraro.gadgetsandgizmos.lib.graph.explain.GraphSelectionAnalyser.analyse(graph, List.of("double", "show"), provider);
        assertEquals(2, analysis.selectedCount());
        // Of the two selected nodes only show is listed as a behaviour; double is described
        // through show's input.
        assertEquals(List.of("show"), analysis.behaviours().stream().map(b -> b.nodeId()).toList());
        // The one edge that enters the selection starts at speed, so speed is its boundary source.
        assertEquals("speed", analysis.boundaries().getFirst().fromNode());
        assertEquals("Show using value = external value of speed scaled by 2.\n\n"
            + "1 connections enter from outside the selection; their sources are external dependencies.",
            new com.solraro.gadgetsandgizmos.lib.graph.explain.GraphExplanation().explain(analysis));
        assertEquals("- **double** multiplies value of speed from outside this selection by 2.\n\n"
            + "- **show** sets value to the output from **double**.\n\n"
            + "- Some inputs or triggers come from nodes outside this selection.",
            new com.solraro.gadgetsandgizmos.lib.graph.explain.GraphExplanation().explainMarkdown(analysis));
        // An empty selection is analysed with a count of 0.
        assertEquals(0, com.solraro.gadgetsandgizmos.lib.graph.explain.GraphSelectionAnalyser.analyse(graph, List.of(), provider).selectedCount());
    }
}
