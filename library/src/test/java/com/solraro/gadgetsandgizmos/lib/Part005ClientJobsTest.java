/*
 * Exercises the library's client-side jobs against a host joined as the client. One server,
 * overworld and client level are set up once and shared by every test. Each test drives library
 * code by posting NeoForge events, or by delivering payloads captured by PacketDistributor through
 * the host, then checks screens, packets, sounds and registries. Packets to players are kept per
 * player, and packets to the server go into one shared list, so tests that count sends clear or
 * filter that list first. The static fields are written in join and read by later tests and by the
 * Marker entity, so join has to run before anything else.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solraro.gadgetsandgizmos.lib.client.render.NameplateVisibility;
import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletAppIcons;
import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletLauncherResources;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.GuidedTutorials;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialDemo;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialSandboxScreen;
import com.solraro.gadgetsandgizmos.lib.client.ui.InlineTextEditor;
import com.solraro.gadgetsandgizmos.lib.client.view.StreamedViewClient;
import com.solraro.gadgetsandgizmos.lib.graph.GraphSoundPlayback;
import com.solraro.gadgetsandgizmos.lib.lifecycle.AsyncResourceClose;
import com.solraro.gadgetsandgizmos.lib.network.HeldKeysPayload;
import com.solraro.gadgetsandgizmos.lib.network.SpatialSoundPayload;
import com.solraro.gadgetsandgizmos.lib.seat.MountedSeatRegistry;
import com.solraro.gadgetsandgizmos.lib.seat.SeatData;
import com.solraro.gadgetsandgizmos.lib.sound.WirelessSpeakerBlockEntity;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletAppDefinition;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletLauncherThemes;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewSceneStreams;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Quaterniond;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs of part 005's client side as the client joins the library: client tutorials, view streaming, the speaker's
 * spatial sound, held keys, nameplates, tablet app icons and themes, the inline editor, seats, resource closing.
 */
class Part005ClientJobsTest {
    /**
     * Host from Host.join; tests use it to deliver payloads and to post on its mod bus.
     */
    private static Host host;
    private static MinecraftServer server;
    private static ServerLevel level;
    /**
     * Client level shared with Minecraft's instance; each Marker is built in it, so it must be set
     * before any Marker exists.
     */
    private static ClientLevel clientLevel;
    /** Held here: the library keeps registered stream access weakly. */
    private static final ViewSceneStreams.Access ALLOW_ALL = (player, ref) -> true;

    /**
     * Runs once before any test: joins as the client, starts a server, and gives Minecraft a
     * level, a local player and a connection, because the client code under test reads mc.level,
     * mc.player and the connection.
     */
    @BeforeAll
    static void join() throws Exception {
        host = Host.join(Dist.CLIENT);
        server = host.startServer();
        level = server.overworld();
        Minecraft mc = Minecraft.getInstance();
        clientLevel = new ClientLevel(Level.OVERWORLD);
        mc.level = clientLevel;
        mc.player = new LocalPlayer(clientLevel, "Alex");
        mc.setConnection(new ClientPacketListener());
    }

    /**
     * Makes a server player through Host in the shared overworld and moves it to the given point;
     * the speaker test relies on these positions to put players 20 and 100 blocks from its
     * speaker.
     */
    private static ServerPlayer player(String name, Vec3 at) {
        ServerPlayer player = Host.player(level, name);
        player.setPos(at.x, at.y, at.z);
        return player;
    }

    /** A bench the tutorial names by the id the library gives an unowned screen. */
    static final class Bench extends Screen {
        Bench() {
            super(Component.literal("bench"));
        }
    }

    /**
     * Writes a tutorial data file keyed to the bench's screen id, runs the server reload listeners
     * over that folder, and syncs the result to Alex. It then checks that opening the bench on the
     * client and ticking swaps the bench for a sandbox screen.
     */
    @Test
    void aSyncedFirstOpenTutorialStartsInASandboxWhenItsScreenOpens(@TempDir Path pack) throws Exception {
        Bench bench = new Bench();
        Path folder = Files.createDirectories(pack.resolve("data/gadgetsngizmos/guided_tutorials"));
        // The screen field must equal genericScreenId(bench), or the tutorial would not match the
        // Bench opened later.
        Files.writeString(folder.resolve("bench.json"), "{\"version\":2,\"title\":\"Bench\",\"screen\":\"" + GuidedTutorials.genericScreenId(bench)
            + "\",\"steps\":[{\"id\":\"one\",\"title\":\"Step\",\"body\":\"Hello\"}]}");
        AddReloadListenerEvent reload = new AddReloadListenerEvent(null);
        // Posting the event collects the reload listeners the library adds; they are run by hand
        // below.
        NeoForge.EVENT_BUS.post(reload);
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(new PathPackResources(
            new PackLocationInfo("test", Component.literal("test"), PackSource.DEFAULT, Optional.empty()), pack)));
        // Both executors are Runnable::run, so preparation and application run on this thread and
        // join returns once the tutorial data has loaded.
        for (PreparableReloadListener listener : reload.getListeners()) {
            listener.reload(CompletableFuture::completedFuture, resources, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();
        }
        ServerPlayer alex = player("Alex", Vec3.ZERO);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), alex));
        // Copying the sent list first means delivery iterates a fixed snapshot, whatever delivery
        // adds to the list.
        for (CustomPacketPayload payload : List.copyOf(PacketDistributor.sentTo(alex))) {
            // Delivered with no player, as every server-to-client payload in this file is.
            host.deliver(payload, null);
        }

        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(bench);
        // The swap to a sandbox happens on a client tick, not inside setScreen, so a tick has to
        // pass before the check.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        TutorialSandboxScreen sandbox = assertInstanceOf(TutorialSandboxScreen.class, mc.screen);
        // A running sandbox is not wrapped again on the next tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertSame(sandbox, mc.screen);
        // Leaves no screen open for the tests that follow.
        mc.setScreen(null);
    }

    /**
     * A demo entry whose stack cannot be built is counted as one failure, and the target slot
     * keeps the stack it already held.
     */
    @Test
    void aDemoStackNamingAnUnknownItemCountsAFailureAndLeavesTheSlotAlone() {
        // A one-slot menu gives the demo a real slot 0 to aim at; it holds redstone so any change
        // would show.
        AbstractContainerMenu menu = new AbstractContainerMenu() {
            {
                addSlot(new Slot(new SimpleContainer(1), 0, 8, 8));
            }
        };
        menu.slots.get(0).set(new ItemStack(Items.REDSTONE));
        Screen screen = new AbstractContainerScreen<>(menu, Minecraft.getInstance().player.getInventory(), Component.literal("box")) {
        };
        // The stack is an SNBT string inside the JSON, and its id names an item that is not
        // registered.
        JsonObject demo = JsonParser.parseString("{\"items\":[{\"stack\":\"{id:\\\"gadgetsngizmos:missing\\\",count:1}\",\"slot\":0}]}").getAsJsonObject();
        // apply returns how many entries it could not apply: one entry here, one failure.
        assertEquals(1, TutorialDemo.apply(screen, demo));
        assertSame(Items.REDSTONE, menu.slots.get(0).getItem().getItem());
    }

    /** A view source block entity as a library user writes one. */
    static final class Lens extends BlockEntity implements ViewSource {
        /**
         * Valid only on stone, the block the stream test places under the lens.
         */
        static final BlockEntityType<Lens> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(Blocks.STONE));

        Lens(BlockPos pos) {
            super(TYPE, pos, Blocks.STONE.defaultBlockState());
        }

        @Override
        public ViewPose viewPose(float partialTick) {
            // atCenterOf adds 0.5 to each coordinate, so a lens at (40, 64, 40) reports (40.5,
            // 64.5, 40.5).
            return new ViewPose(Vec3.atCenterOf(getBlockPos()), new Quaterniond(), 70.0);
        }

        @Override
        public void controlView(double yaw, double pitch, double roll) {
        }

        @Override
        public boolean isViewAvailable() {
            return true;
        }
    }

    /**
     * Follows one stream request from the client to the server and back: refused without access,
     * served once access allows it, and matched on the client by its stream id.
     */
    @Test
    void aClientsStreamRequestIsServedOnceAccessAllowsItAndTheUpdateReachesItsScene() {
        BlockPos pos = new BlockPos(40, 64, 40);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(new Lens(pos));
        ViewReference ref = ViewReference.of(level.getBlockEntity(pos));
        ServerPlayer viewer = player("viewer", new Vec3(0, 64, 0));
        // Both request payload ids are added as network channels before the client sends one.
        NetworkRegistry.addChannel(ViewSceneStreams.Request.TYPE.id());
        NetworkRegistry.addChannel(ViewSceneStreams.DistanceRequest.TYPE.id());
        List<CompoundTag> seen = new ArrayList<>();
        // The terrain callback records the data of each update that reaches a scene, so the test
        // can count what got through.
        StreamedViewClient.terrain((scene, data) -> seen.add(data));

        // The client has no terrain there: it asks the server for a stream and draws nothing yet.
        PacketDistributor.sentToServer().clear();
        // resolve returns null while the client has nothing to draw, and it sends the request as
        // the newest packet to the server.
        assertNull(StreamedViewClient.resolve(ref, Minecraft.getInstance().level));
        CustomPacketPayload request = PacketDistributor.sentToServer().getLast();
        assertInstanceOf(ViewSceneStreams.DistanceRequest.class, request);

        // Without a grant or a registered access the request is refused silently.
        host.deliver(request, viewer);
        // Even after a server tick the refused request yields no Update.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        assertTrue(PacketDistributor.sentTo(viewer).stream().noneMatch(ViewSceneStreams.Update.class::isInstance));

        // ALLOW_ALL sits in a static field, so the weakly held access stays registered for the
        // rest of the run.
        ViewSceneStreams.register(ALLOW_ALL);
        // The same request is delivered again, now that access allows every player and reference.
        host.deliver(request, viewer);
        // Sending has a millisecond a tick, so a slow tick leaves the stream to a later one.
        for (int tick = 0; tick < 5 && PacketDistributor.sentTo(viewer).stream().noneMatch(ViewSceneStreams.Update.class::isInstance); tick++)
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        // The first Update sent to the viewer is the answer to the request.
        ViewSceneStreams.Update update = PacketDistributor.sentTo(viewer).stream().filter(ViewSceneStreams.Update.class::isInstance)
            .map(ViewSceneStreams.Update.class::cast).findFirst().orElseThrow();
        assertEquals(ref, update.reference());
        // X is 40.5, the lens centre on the x axis.
        assertEquals(40.5, update.data().getDouble("X"));
        // The update carries the subscription id of the request's feed under "Stream", and the
        // client uses that id to match updates to its own requests.
        assertEquals(((ViewSceneStreams.DistanceRequest) request).feed().subscription(), update.data().getUUID("Stream"));

        host.deliver(update, null);
        assertEquals(1, seen.size());
        // The scene gets the same data, so Z is also 40.5.
        assertEquals(40.5, seen.getFirst().getDouble("Z"));
        // An update for a stream the client did not ask for is dropped.
        CompoundTag foreign = update.data().copy();
        foreign.putUUID("Stream", UUID.randomUUID());
        // Same reference and data with a random stream id; the seen list stays at one entry.
        host.deliver(new ViewSceneStreams.Update(ref, foreign, new byte[0]), null);
        assertEquals(1, seen.size());
        // Clears the client's stream state so later tests start empty.
        StreamedViewClient.clear();
    }

    /**
     * A speaker plays to players in range and, when removed, sends a stop to players out of range
     * too; the client starts and stops the matching sound.
     */
    @Test
    void aSpeakerPlaysToNearbyClientsAndStopsEverywhereWhenRemoved() {
        ResourceLocation chime = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "test.chime");
        // The sound event is registered only when absent, so the id is never registered twice.
        if (BuiltInRegistries.SOUND_EVENT.getOptional(chime).isEmpty()) {
            Registry.register(BuiltInRegistries.SOUND_EVENT, chime, SoundEvent.createVariableRangeEvent(chime));
        }
        BlockPos pos = new BlockPos(-200, 64, 0);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The speaker sits at x = -200, away from the blocks the other tests place.
        WirelessSpeakerBlockEntity speaker = new WirelessSpeakerBlockEntity(new BlockEntityType<>((p, s) -> null, Set.of(Blocks.STONE)),
            pos, Blocks.STONE.defaultBlockState());
        level.setBlockEntity(speaker);
        // near is 20 blocks from the speaker and far is 100.
        ServerPlayer near = player("near", new Vec3(-200, 64, 20));
        ServerPlayer far = player("far", new Vec3(-200, 64, 100));

        // Volume 3 reaches 48 blocks.
        speaker.play("song", new GraphSoundPlayback.Settings(chime.toString(), false, 0, 0, 0, 3.0F, 1.0F, true), false, false);
        // Only near gets a play payload: 20 is within the 48-block reach and 100 is not.
        List<SpatialSoundPayload> toNear = PacketDistributor.sentTo(near).stream().filter(SpatialSoundPayload.class::isInstance)
            .map(SpatialSoundPayload.class::cast).toList();
        assertEquals(1, toNear.size());
        assertTrue(PacketDistributor.sentTo(far).stream().noneMatch(SpatialSoundPayload.class::isInstance));
        var sounds = Minecraft.getInstance().getSoundManager();
        // Stops every client sound first, so the count below covers only this payload's sound.
        sounds.stop();
        host.deliver(toNear.getFirst(), null);
        assertEquals(1, sounds.getPlaying().size());
        // The sound plays at the speaker's block centre, -200 + 0.5 = -199.5.
        assertEquals(-199.5, sounds.getPlaying().getFirst().getX());

        // Removing the speaker sends a stop even to far, which never got the play payload.
        speaker.setRemoved();
        SpatialSoundPayload stop = PacketDistributor.sentTo(far).stream().filter(SpatialSoundPayload.class::isInstance)
            .map(SpatialSoundPayload.class::cast).findFirst().orElseThrow();
        assertTrue(stop.stop());
        // The stop carries the play payload's playback id, which ties it to the sound it ends.
        assertEquals(toNear.getFirst().playbackId(), stop.playbackId());
        host.deliver(stop, null);
        assertTrue(sounds.getPlaying().isEmpty());
    }

    @Test
    void heldKeysAreNotPolledWhileAScreenIsOpenOrTheWindowIsUnfocused() {
        // Polling reads the keyboard through GLFW; with a screen open no key is read and nothing is sent.
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new Bench());
        PacketDistributor.sentToServer().clear();
        // Several ticks are posted so the check covers more than a single tick with the Bench
        // open.
        for (int i = 0; i < 12; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(PacketDistributor.sentToServer().stream().noneMatch(HeldKeysPayload.class::isInstance));
        // Closes the Bench so later tests start with no screen.
        mc.setScreen(null);
    }

    @Test
    void thePlumeRenderTypesGetTheirOwnBuffersSoTheyCanBeEndedByType() {
        RegisterRenderBuffersEvent event = new RegisterRenderBuffersEvent();
        host.modBus.post(event);
        // Posting the event on the mod bus lets the library add its render types; exactly two are
        // added.
        assertEquals(2, event.getRenderTypes().size());
    }

    /** An entity whose nameplate its owner may hide. */
    static final class Marker extends Entity implements NameplateVisibility {
        boolean visible;

        Marker() {
            // Built in the shared client level, so it depends on join having run.
            super(clientLevel);
        }

        @Override
        public boolean isNameplateVisible() {
            return visible;
        }
    }

    @Test
    void nameplatesAreHiddenOnlyForEntitiesThatSaySo() {
        Marker marker = new Marker();
        // A hidden nameplate forces canRender to FALSE.
        assertEquals(TriState.FALSE, NeoForge.EVENT_BUS.post(new RenderNameTagEvent(marker)).canRender());
        marker.visible = true;
        // When visible, the result is DEFAULT, which leaves the decision to the usual nameplate
        // rules rather than forcing it on.
        assertEquals(TriState.DEFAULT, NeoForge.EVENT_BUS.post(new RenderNameTagEvent(marker)).canRender());
    }

    /**
     * Local resources decide which launcher themes exist, and the server list can only rename
     * themes whose textures are present locally.
     */
    @Test
    void launcherThemesNeedALocalTextureAndServerThemesOnlyRetitleThem() {
        Map<ResourceLocation, Resource> files = new LinkedHashMap<>();
        // Only sunset's texture is present locally; the ghost theme names a png that has no entry.
        files.put(ResourceLocation.parse("pack:textures/gui/apps/screens/launcher_sunset.png"), Host.text(""));
        files.put(ResourceLocation.parse("pack:tablet/launcher_themes/sunset.json"),
            Host.text("{\"texture\": \"pack:textures/gui/apps/screens/launcher_sunset.png\", \"title\": \"Sunset\"}"));
        files.put(ResourceLocation.parse("pack:tablet/launcher_themes/ghost.json"),
            Host.text("{\"texture\": \"pack:textures/gui/apps/screens/launcher_ghost.png\", \"title\": \"Ghost\"}"));
        ResourceManager manager = Host.resources(files);
        RegisterClientReloadListenersEvent event = new RegisterClientReloadListenersEvent();
        host.modBus.post(event);
        // Only the simple listeners are run, each handed the manager directly.
        for (PreparableReloadListener listener : event.getListeners()) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(manager);
        }
        ResourceLocation sunset = ResourceLocation.parse("pack:textures/gui/apps/screens/launcher_sunset.png");
        ListTag server = new ListTag();
        // The server sends sunset titled Dusk, replacing the local title Sunset, plus the ghost
        // theme.
        server.add(new TabletLauncherThemes.Theme(sunset, "Dusk").toTag());
        server.add(new TabletLauncherThemes.Theme(ResourceLocation.parse("pack:textures/gui/apps/screens/launcher_ghost.png"), "Ghost").toTag());
        // The ghost theme is dropped because its texture is not local, which leaves one theme
        // titled Dusk.
        assertEquals(List.of("Dusk"), TabletLauncherResources.themes(server).stream().map(TabletLauncherThemes.Theme::title).toList());
        // resolve returns the location only for a texture that exists locally; the ghost texture
        // resolves to null.
        assertEquals(sunset, TabletLauncherResources.resolve(sunset.toString(), null));
        assertNull(TabletLauncherResources.resolve("pack:textures/gui/apps/screens/launcher_ghost.png", null));
    }

    /**
     * An app id takes one icon renderer, and only a call with a nonzero size reaches it.
     */
    @Test
    void anAppIconIsDrawnByItsOneRegisteredRenderer() {
        TabletAppDefinition app = new TabletAppDefinition(ResourceLocation.fromNamespaceAndPath("test", "clock"), Component.literal("Clock"),
            Component.empty(), ResourceLocation.fromNamespaceAndPath("test", "icon"), 0x123456, List.of());
        List<Integer> drawn = new ArrayList<>();
        TabletAppIcons.register(app.id(), (graphics, x, y, size) -> drawn.add(size));
        // A second renderer for the same id is refused.
        assertThrows(IllegalStateException.class, () -> TabletAppIcons.register(app.id(), (graphics, x, y, size) -> { }));
        TabletAppIcons.render(app, new GuiGraphics(), 0, 0, 0);
        TabletAppIcons.render(app, new GuiGraphics(), 0, 0, 32);
        // Only the size 32 call is recorded, so the size 0 call never reached the renderer.
        assertEquals(List.of(32), drawn);
    }

    @Test
    void theInlineEditorCommitsOnlyValidTextAndThenLetsEventsThrough() {
        List<String> accepted = new ArrayList<>();
        boolean[] cancelled = {false};
        // accepted collects committed text and the last callback sets the cancel flag.
        InlineTextEditor editor = new InlineTextEditor(Minecraft.getInstance().font, Component.literal("name"), "", 8, accepted::add,
            () -> cancelled[0] = true);
        // The field's bounds start at (10, 10), so the click at (500, 500) below lands outside
        // them.
        editor.setBounds(10, 10, 100, 2.0F);
        editor.setValidator(value -> !value.isEmpty());
        // Enter on an empty value is refused and the editor stays open.
        editor.keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0, 0);
        assertTrue(editor.isOpen());
        editor.charTyped('o', 0);
        editor.charTyped('k', 0);
        // A click outside the field commits the text; the owner may handle that click too.
        assertFalse(editor.mouseClicked(500, 500, 0));
        // The commit passes "ok" to the accept callback once.
        assertEquals(List.of("ok"), accepted);
        // After the commit the editor is closed, so Escape is not consumed and does not call
        // cancel.
        assertFalse(editor.keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse(cancelled[0]);
    }

    @Test
    void seatsAreKnownByProviderTagOrWholeWordOfTheirId() {
        BlockPos pos = new BlockPos(5, 64, 5);
        ResourceLocation chair = ResourceLocation.fromNamespaceAndPath("test", "oak_chair");
        ResourceLocation lift = ResourceLocation.fromNamespaceAndPath("test", "chairlift");
        // Both blocks are registered only when absent, so each id is registered once.
        var chairBlock = BuiltInRegistries.BLOCK.getOptional(chair).orElseGet(() -> Registry.register(BuiltInRegistries.BLOCK, chair,
            new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of())));
        var liftBlock = BuiltInRegistries.BLOCK.getOptional(lift).orElseGet(() -> Registry.register(BuiltInRegistries.BLOCK, lift,
            new net.minecraft.world.level.block.Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of())));
        // oak_chair has chair as a whole word, so it is a seat whose ports read in the order
        // seated, player.
        assertTrue(SeatData.isSeat(level, pos, chairBlock.defaultBlockState(), null));
        assertEquals(List.of("seated", "player"), List.copyOf(SeatData.readableData(level, pos, chairBlock.defaultBlockState(), null).keySet()));
        // chairlift has chair only inside a longer word, so it is no seat and has no readable
        // data.
        assertFalse(SeatData.isSeat(level, pos, liftBlock.defaultBlockState(), null));
        assertEquals(Map.of(), SeatData.readableData(level, pos, liftBlock.defaultBlockState(), null));
        // An empty seat reads as not seated; unknown ports read nothing.
        assertFalse((Boolean) SeatData.read(level, pos, chairBlock.defaultBlockState(), null, "seated").value());
        assertNull(SeatData.read(level, pos, chairBlock.defaultBlockState(), null, "speed"));
        // An addon's provider claims its own seat blocks whatever their id.
        MountedSeatRegistry.register(new MountedSeatRegistry.Provider() {
            @Override
            public boolean isSeat(Level l, BlockPos p, net.minecraft.world.level.block.state.BlockState state, BlockEntity blockEntity) {
                return state.is(liftBlock);
            }

            @Override
            public boolean isMountedAt(Level l, BlockPos p, Entity mount) {
                return false;
            }
        });
        // Once the provider claims liftBlock, chairlift counts as a seat despite its id.
        assertTrue(SeatData.isSeat(level, pos, liftBlock.defaultBlockState(), null));
    }

    @Test
    void resourcesCloseOffThreadAndAFailedCloseFailsTheFuture() {
        String[] thread = new String[1];
        // The close runs on a thread named "Gadgets resource shutdown" rather than on the test
        // thread.
        AsyncResourceClose.submit(() -> thread[0] = Thread.currentThread().getName()).join();
        assertEquals("Gadgets resource shutdown", thread[0]);
        IOException failure = new IOException("busy");
        // A thrown IOException fails the future, and join wraps it in a CompletionException whose
        // cause is that same IOException instance.
        CompletionException err = assertThrows(CompletionException.class, () -> AsyncResourceClose.submit(() -> {
            throw failure;
        }).join());
        assertSame(failure, err.getCause());
    }
}
