package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.schematic.ClientSchematicSnapshots;
import com.solraro.gadgetsandgizmos.lib.client.ui.CodeEditor;
import com.solraro.gadgetsandgizmos.lib.client.ui.ItemPickerScreen;
import com.solraro.gadgetsandgizmos.lib.client.ui.LinkFrequencyModal;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedSelectionModal;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedSliderStyle;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedListModal;
import com.solraro.gadgetsandgizmos.lib.client.ui.SoundPickerModal;
import com.solraro.gadgetsandgizmos.lib.client.ui.SteppedSlider;
import com.solraro.gadgetsandgizmos.lib.client.ui.TexturePickerModal;
import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalAccess;
import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalColors;
import com.solraro.gadgetsandgizmos.lib.mixin.LevelEntityQueryAccess;
import com.solraro.gadgetsandgizmos.lib.physics.MovingReferenceFrame;
import com.solraro.gadgetsandgizmos.lib.physics.PhysicsBodyAvailability;
import com.solraro.gadgetsandgizmos.lib.physics.SableEntityQueryApi;
import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicsBodyApi;
import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicsMotionApi;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotPackets;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotProvider;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotScope;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;
import com.solraro.gadgetsandgizmos.lib.script.TerminalColors;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.core.apis.TermMethods;
import dan200.computercraft.core.methods.LuaMethod;
import dan200.computercraft.core.terminal.Terminal;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.util.SubLevelInclusiveLevelEntityGetter;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** More jobs of library part 004 (client schematic snapshots, GUI toolkit, Sable physics APIs, CC hex colours, code editor), joined as the host joins the client. */
class Part004MoreJobsTest {
    private static Host host;
    private static Map<String, PayloadRegistrar.Registration<?>> payloads;

    private static final Item LENS = Registry.register(BuiltInRegistries.ITEM, "gadgetsngizmos:part004more_copper_lens", new Item(new Item.Properties()));
    private static final net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity> SNAPSHOTTING = Registry.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE, "gadgetsngizmos:part004more_snapshotting",
        new net.minecraft.world.level.block.entity.BlockEntityType<>((pos, state) -> null, java.util.Set.of()));
    private static final Item GEAR = Registry.register(BuiltInRegistries.ITEM, "gadgetsngizmos:part004more_copper_gear", new Item(new Item.Properties()));

    @BeforeAll
    static void join() throws Exception {
        host = Host.join(Dist.CLIENT);
        RegisterPayloadHandlersEvent registration = new RegisterPayloadHandlersEvent();
        host.modBus.post(registration);
        payloads = registration.getRegistrations().stream().collect(Collectors.toMap(r -> r.type().id().toString(), r -> r, (a, b) -> a));
    }

    /** A local player that keeps the chat messages shown to it. */
    private static final class Me extends LocalPlayer {
        final List<String> chat = new ArrayList<>();

        Me(ClientLevel level) {
            super(level, "me");
        }

        @Override
        public void displayClientMessage(Component message, boolean overlay) {
            chat.add(message.getString());
        }
    }

    /** A block entity that gives the schematic snapshot it was made with. */
    private static final class Snapshotting extends BlockEntity implements SchematicSnapshotProvider {
        private final CompoundTag data;

        Snapshotting(BlockPos pos, CompoundTag data) {
            super(SNAPSHOTTING, pos, Blocks.STONE.defaultBlockState());
            this.data = data;
        }

        @Override
        public CompoundTag schematicSnapshot(net.minecraft.core.HolderLookup.Provider registries) {
            return data.copy();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, Player player) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) payloads.get(payload.type().id().toString());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        registration.codec().encode(buf, (T) payload);
        registration.handler().handle(registration.codec().decode(buf), Host.from(player));
    }

    /** The client asks the server for the providers in a box, takes the segments back and captures inside their scope; a stalled request times out with a chat message. */
    @Test
    void clientSchematicSnapshotsFetchProviderDataThenCaptureOrTimeOut() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Me me = new Me(level);
        mc.level = level;
        mc.player = me;
        try {
            BlockPos pos = new BlockPos(3, 64, 5);
            CompoundTag note = new CompoundTag();
            note.putString("Note", "hello");
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            Snapshotting shown = new Snapshotting(pos, new CompoundTag());
            level.setBlockEntity(shown);
            MinecraftServer server = host.startServer();
            ServerPlayer builder = Host.player(server.overworld(), "builder");
            server.overworld().setBlockEntity(new Snapshotting(pos, note));

            // Nothing to fetch (no provider in the box, or another level): the caller captures at once.
            assertFalse(ClientSchematicSnapshots.request(level, new BlockPos(20, 60, 20), new BlockPos(30, 70, 30), () -> { }));
            assertFalse(ClientSchematicSnapshots.request(new ClientLevel(Level.NETHER), pos, pos, () -> { }));

            List<CustomPacketPayload> toServer = PacketDistributor.sentToServer();
            toServer.clear();
            List<String> captured = new ArrayList<>();
            boolean[] nested = {true};
            Runnable capture = () -> {
                CompoundTag data = SchematicSnapshotScope.data(shown);
                captured.add(data == null ? null : data.getString("Note"));
                nested[0] = ClientSchematicSnapshots.request(level, pos, pos, () -> { });
            };
            // Corners in any order; one request at a time.
            assertTrue(ClientSchematicSnapshots.request(level, new BlockPos(10, 70, 10), new BlockPos(0, 60, 0), capture));
            assertTrue(ClientSchematicSnapshots.request(level, pos, pos, () -> { }));
            assertEquals(1, toServer.size());
            SchematicSnapshotPackets.Request request = assertInstanceOf(SchematicSnapshotPackets.Request.class, toServer.getFirst());
            assertEquals(List.of(pos), request.positions());

            List<CustomPacketPayload> toBuilder = PacketDistributor.sentTo(builder);
            toBuilder.clear();
            deliver(request, builder);
            // A segment of another request is ignored.
            deliver(new SchematicSnapshotPackets.Segment(UUID.randomUUID(), BlockPos.ZERO, -1, 0, new byte[0], false), me);
            for (CustomPacketPayload segment : List.copyOf(toBuilder)) deliver(segment, me);
            assertEquals(List.of("hello"), captured);
            assertFalse(nested[0]);
            assertTrue(me.chat.isEmpty());

            // A request the server never answers times out after 600 client ticks.
            toServer.clear();
            assertTrue(ClientSchematicSnapshots.request(level, pos, pos, () -> captured.add("late")));
            for (int tick = 0; tick < 600; tick++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertTrue(me.chat.isEmpty());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertEquals(1, me.chat.size());
            assertTrue(ClientSchematicSnapshots.request(level, pos, pos, () -> { }));
            assertEquals(2, toServer.size());
            // A failed answer aborts the request.
            deliver(new SchematicSnapshotPackets.Segment(((SchematicSnapshotPackets.Request) toServer.getLast()).id(), BlockPos.ZERO, -1, 0, new byte[0], false), me);
            assertEquals(2, me.chat.size());
            assertEquals(List.of("hello"), captured);
        } finally {
            mc.level = null;
            mc.player = null;
        }
    }

    /** The slider reports only whole steps inside its range: keys step from the value, a painted style maps clicks, synchronize sets without reporting. */
    @Test
    void steppedSliderSnapsToStepsAndReportsOnlyChanges() {
        List<Double> changed = new ArrayList<>();
        SteppedSlider slider = new SteppedSlider(0, 0, 108, 20, 0, 1, 0.25, 0.6, v -> Component.literal("v" + v), changed::add);
        assertEquals(0.5, slider.selected());
        assertTrue(slider.keyPressed(InputConstants.KEY_RIGHT, 0, 0));
        slider.keyPressed(InputConstants.KEY_RIGHT, 0, 0);
        slider.keyPressed(InputConstants.KEY_RIGHT, 0, 0);
        assertEquals(List.of(0.75, 1.0), changed);
        assertEquals("v1.0", slider.getMessage().getString());
        slider.synchronize(0.6);
        assertEquals(0.6, slider.selected());
        slider.keyPressed(InputConstants.KEY_LEFT, 0, 0);
        assertEquals(List.of(0.75, 1.0, 0.25), changed);

        GuiTextureRegion texture = new GuiTextureRegion(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "textures/gui/template.png"), 16, 16, 0, 0, 16, 16);
        SteppedSlider painted = new SteppedSlider(0, 0, 108, 20, 0, 1, 0.25, 0, null, changed::add, new PaintedSliderStyle(texture, texture, 8));
        changed.clear();
        // Thumb centre at x 74 on a 100-pixel track from x 4 is 0.7, snapped to 0.75.
        assertTrue(painted.mouseClicked(74, 10, 0));
        assertEquals(List.of(0.75), changed);
        assertThrows(IllegalArgumentException.class, () -> new SteppedSlider(0, 0, 10, 10, 1, 1, 0.1, 1, null, v -> { }));
        assertThrows(IllegalArgumentException.class, () -> new SteppedSlider(0, 0, 10, 10, 0, 1, 0, 1, null, v -> { }));
    }

    private static void type(ItemPickerScreen screen, String text) {
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    /** The item picker searches the registered items (a "-" term excludes), a picked card is accepted as its id, and the screen returns to its parent. */
    @Test
    void itemPickerSearchesRegisteredItemsAndReturnsThePickedId() {
        Minecraft mc = Minecraft.getInstance();
        Screen parent = new Screen(Component.literal("parent")) { };
        List<ResourceLocation> picked = new ArrayList<>();
        ItemPickerScreen picker = new ItemPickerScreen(parent, null, picked::add);
        mc.setScreen(picker);
        try {
            // 296x256 fits the 280x240 panel at scale 1 with its origin at (8, 8).
            picker.resize(mc, 296, 256);
            type(picker, "part004more -lens");
            picker.mouseClicked(8 + 20, 8 + 50, 0);
            picker.mouseClicked(8 + 266, 8 + 230, 0);
            assertEquals(List.of(BuiltInRegistries.ITEM.getKey(GEAR)), picked);
            assertSame(parent, mc.screen);

            // Stack mode: duplicates merge, the hand's stack starts selected and comes back as one.
            List<ItemStack> chosen = new ArrayList<>();
            ItemPickerScreen stacks = ItemPickerScreen.inventory(parent, List.of(new ItemStack(LENS, 5), ItemStack.EMPTY, new ItemStack(LENS, 2)),
                new ItemStack(LENS, 3), chosen::add, "Pick");
            mc.setScreen(stacks);
            stacks.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
            assertEquals(1, chosen.size());
            assertSame(LENS, chosen.getFirst().getItem());
            assertEquals(1, chosen.getFirst().getCount());
            assertEquals(1, ItemPickerScreen.inventoryEntries(List.of(new ItemStack(LENS, 5), new ItemStack(LENS, 2))).size());
        } finally {
            mc.setScreen(null);
        }
    }

    /** The texture picker lists the PNGs under textures/, accepts the chosen one as a location, and reports nothing for an empty selection. */
    @Test
    void texturePickerListsPngTexturesAndAcceptsTheChosenOne() {
        var resources = Minecraft.getInstance().getResourceManager();
        List<PaintedSelectionModal.Entry> catalog = TexturePickerModal.catalog(resources);
        assertFalse(catalog.isEmpty());
        assertTrue(catalog.stream().allMatch(entry -> entry.id().contains(":textures/") && entry.id().endsWith(".png")));
        ResourceLocation first = ResourceLocation.parse(catalog.getFirst().id());
        List<ResourceLocation> accepted = new ArrayList<>();
        int[] closed = {0};
        PaintedSelectionModal modal = TexturePickerModal.open(PaintedSelectionModal.Appearance.standard("gadgetsngizmos"),
            Minecraft.getInstance().font, Component.literal("Texture"), resources, first, accepted::add, () -> closed[0]++);
        modal.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertEquals(List.of(first), accepted);
        TexturePickerModal.open(PaintedSelectionModal.Appearance.standard("gadgetsngizmos"),
            Minecraft.getInstance().font, Component.literal("Texture"), resources, null, accepted::add, () -> closed[0]++).accept();
        assertEquals(1, accepted.size());
        assertEquals(2, closed[0]);
    }

    private static ResourceLocation sound(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "part004more." + path);
        Registry.register(BuiltInRegistries.SOUND_EVENT, id, net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id));
        return id;
    }

    /** The sound picker lists the registered sounds, filters them as typed ("quoted phrases", | alternatives, #tags of the sound), previews without selecting, accepts the clicked card once, and cancel accepts nothing. */
    @Test
    void soundPickerFiltersRegisteredSoundsAndAcceptsTheClickedOne() {
        ResourceLocation copperBell = sound("copper_bell");
        ResourceLocation doorBell = sound("copper_door_bell");
        ResourceLocation whistle = sound("steam_whistle");
        // The host has read the sounds' data and the sound_event tag data.
        var sounds = Minecraft.getInstance().getSoundManager();
        sounds.register(new net.minecraft.client.sounds.WeighedSoundEvents(copperBell, null));
        net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.SOUND_EVENT,
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmostest", "part004more_loud")).values();
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "textures/gui/template.png");
        PaintedListModal.Region entryLabel = new PaintedListModal.Region(2, 18, 44, 6);
        // A 200x160 panel; three 50x40 grid cells per row hold a 48x26 card and its preview button 2 pixels below.
        SoundPickerModal.Appearance look = new SoundPickerModal.Appearance(new GuiTextureRegion(texture, 200, 160, 0, 0, 200, 160),
            new GuiTextureRegion(texture, 48, 26, 0, 0, 48, 26), new GuiTextureRegion(texture, 12, 12, 0, 0, 12, 12),
            new SoundPickerModal.Layout(new PaintedListModal.Region(8, 4, 184, 10), new PaintedListModal.Region(8, 16, 150, 14),
                new PaintedListModal.Region(8, 34, 150, 80), new PaintedListModal.Region(162, 34, 8, 80), new PaintedListModal.Region(8, 118, 150, 10),
                new PaintedListModal.Region(176, 140, 12, 12), new PaintedListModal.Region(160, 140, 12, 12),
                new SoundPickerModal.EntryLayout(new PaintedListModal.Region(2, 2, 8, 8), new PaintedListModal.Region(12, 2, 16, 16), entryLabel)));
        List<ResourceLocation> accepted = new ArrayList<>();
        int[] closed = {0};
        SoundPickerModal picker = new SoundPickerModal(look, Minecraft.getInstance().font, null, accepted::add, () -> closed[0]++);
        // Typing filters: the phrase leaves out "copper door bell", the alternative adds the tagged whistle.
        for (char c : "\"Copper Bell\" | #part004more_loud".toCharArray()) picker.charTyped(c, 0);
        // A 216x176 screen shows the panel at scale 1 from (8, 8): the second card at (67, 42), the first preview button at (17, 70).
        picker.mouseClicked(216, 176, 8 + 70, 8 + 40, 0);
        picker.mouseClicked(216, 176, 8 + 30, 8 + 66, 0);
        assertEquals(List.of(copperBell), sounds.getPlaying().stream().map(s -> s.getLocation()).toList());
        assertTrue(picker.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0));
        assertEquals(List.of(whistle), accepted);
        assertTrue(sounds.getPlaying().isEmpty());
        assertFalse(picker.isOpen());
        assertFalse(picker.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0));
        picker.close();
        assertEquals(1, closed[0]);

        SoundPickerModal cancelled = new SoundPickerModal(look, Minecraft.getInstance().font, doorBell, accepted::add, () -> closed[0]++);
        cancelled.mouseClicked(216, 176, 8 + 166, 8 + 146, 0);
        assertEquals(List.of(whistle), accepted);
        assertEquals(2, closed[0]);
        assertFalse(cancelled.mouseClicked(216, 176, 8 + 70, 8 + 40, 0));
    }

    /** The link frequency panel: a right click clears a slot, a picked item fills it, the clear area empties both, a held stack blocks closing. */
    @Test
    void linkFrequencyModalEditsItsTwoSlotsAndRefusesToCloseWhileHolding() {
        Minecraft mc = Minecraft.getInstance();
        GuiTextureRegion background = new GuiTextureRegion(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "textures/gui/template.png"), 176, 155, 0, 0, 176, 155);
        List<String> changes = new ArrayList<>();
        var font = mc.font;
        LinkFrequencyModal modal = new LinkFrequencyModal(background, new ItemStack(LENS, 5), new ItemStack(GEAR), 0,
            (a, b) -> changes.add(a.getItem() + "x" + a.getCount() + "/" + (b.isEmpty() ? "-" : b.getItem() + "x" + b.getCount())));
        // A 400x300 screen puts the panel at (112, 72): slots at x 171 and 189, y 98; the clear area at x 210.
        modal.render(new GuiGraphics(), font, 400, 300, 0, 0);
        modal.mouseClicked(font, 400, 300, 195, 100, 1);
        assertEquals(List.of(LENS + "x1/-"), changes);
        // A left click on the first slot opens the item picker with redstone chosen; Enter accepts it.
        modal.mouseClicked(font, 400, 300, 175, 100, 0);
        modal.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertEquals(2, changes.size());
        assertEquals(LENS + "x1/-", changes.getLast());
        modal.mouseClicked(font, 400, 300, 215, 100, 0);
        assertEquals(3, changes.size());
        assertTrue(modal.isOpen());

        // With a stack held on the cursor and nowhere to return it, closing is refused.
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        mc.level = level;
        mc.player = new LocalPlayer(level, "me");
        try {
            LinkFrequencyModal holding = new LinkFrequencyModal(background, ItemStack.EMPTY, ItemStack.EMPTY, 1, (a, b) -> changes.add("held:" + a.isEmpty() + "/" + b.getItem()));
            mc.player.containerMenu.setCarried(new ItemStack(GEAR, 3));
            holding.render(new GuiGraphics(), font, 400, 300, 0, 0);
            holding.mouseReleased(193, 100, 0);
            assertEquals("held:true/" + GEAR, changes.getLast());
            holding.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            assertTrue(holding.isOpen());
            mc.player.containerMenu.setCarried(ItemStack.EMPTY);
            holding.mouseClicked(font, 400, 300, 5, 5, 0);
            assertFalse(holding.isOpen());
        } finally {
            mc.level = null;
            mc.player = null;
        }
    }

    /** A pipeline that says which bodies are loaded. */
    private interface Availability extends PhysicsPipeline, PhysicsBodyAvailability { }

    /** A body counts as loaded only while registered, not removed, in loaded plot chunks and accepted by its pipeline; block entities only while they are the one at their position. */
    @Test
    void sablePhysicsBodiesAndBlockEntitiesAreLoadedOnlyWhileLive() {
        ServerLevel level = new MinecraftServer().overworld();
        PhysicsPipelineBody body = () -> false;
        assertTrue(SablePhysicsBodyApi.isLoaded(new PhysicsPipeline() { }, body));
        assertFalse(SablePhysicsBodyApi.isLoaded((Availability) b -> false, body));
        assertFalse(SablePhysicsBodyApi.isLoaded(null, body));

        ServerSubLevel sub = SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        assertFalse(SablePhysicsBodyApi.isLoaded(sub));
        level.setBlock(sub.getPlot().getCenterBlock(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(SablePhysicsBodyApi.isLoaded(sub));

        BlockPos pos = new BlockPos(40, 64, 40);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        BlockEntity first = new BlockEntity(null, pos, Blocks.STONE.defaultBlockState());
        level.setBlockEntity(first);
        assertTrue(SablePhysicsBodyApi.isBlockEntityLoaded(first));
        BlockEntity second = new BlockEntity(null, pos, Blocks.STONE.defaultBlockState());
        level.setBlockEntity(second);
        assertFalse(SablePhysicsBodyApi.isBlockEntityLoaded(first));
        assertTrue(SablePhysicsBodyApi.isBlockEntityLoaded(second));

        sub.markRemoved();
        assertFalse(SablePhysicsBodyApi.isLoaded(sub));
    }

    /** The moving frame of a body: its anchor moves with the linear velocity plus the spin about the centre of mass; a massless or unloaded body gives none. */
    @Test
    void sablePhysicsMotionSamplesTheAnchorVelocity() {
        ServerLevel level = new MinecraftServer().overworld();
        ServerSubLevel sub = SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos center = sub.getPlot().getCenterBlock();
        assertTrue(SablePhysicsMotionApi.sample(sub).isEmpty());
        level.setBlock(center, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(SablePhysicsMotionApi.sample(sub).isEmpty());
        // The anchor is 2 blocks along +x from the centre of mass: spin (0,1,0) adds (0,0,-2).
        sub.getMassTracker().set(4.0, new Vector3d(center.getX() - 2, center.getY(), center.getZ()));
        sub.linearVelocity().set(1, 0, 0);
        sub.angularVelocity().set(0, 1, 0);
        MovingReferenceFrame frame = SablePhysicsMotionApi.sample(sub).orElseThrow();
        assertEquals(new Vec3(1, 0, -2), frame.velocity());
        assertEquals(new Vec3(0, 1, 0), frame.angularVelocity());
        assertTrue(SablePhysicsMotionApi.sample(null).isEmpty());
    }

    /** A level whose entity getter the library reads through its accessor (as the mixin makes every level). */
    private static final class QueryLevel extends ServerLevel implements LevelEntityQueryAccess {
        LevelEntityGetter<Entity> getter;
        final List<net.neoforged.neoforge.entity.PartEntity<?>> parts = new ArrayList<>();

        QueryLevel(MinecraftServer server) {
            super(server, Level.OVERWORLD);
        }

        @Override
        public LevelEntityGetter<Entity> gadgetsngizmos$entityGetter() {
            return getter;
        }

        @Override
        public java.util.Collection<net.neoforged.neoforge.entity.PartEntity<?>> getPartEntities() {
            return parts;
        }
    }

    /** Local entity queries skip sub-levels through Sable's getter, use a plain getter as is, filter, and add part entities in the box. */
    @Test
    void sableEntityQueriesIgnoreSubLevelsAndAddPartEntities() {
        QueryLevel level = new QueryLevel(new MinecraftServer());
        Entity near = new Entity(level);
        Entity inSubLevel = new Entity(level);
        Entity rejected = new Entity(level);
        List<String> used = new ArrayList<>();
        level.getter = new SubLevelInclusiveLevelEntityGetter<>() {
            @Override public Entity get(int id) { return null; }
            @Override public Iterable<Entity> getAll() { return List.of(); }
            @Override public void get(AABB area, Consumer<Entity> output) { used.add("inclusive"); output.accept(near); output.accept(inSubLevel); }
            @Override public void getIgnoringSubLevels(AABB area, Consumer<Entity> output) { used.add("local"); output.accept(near); output.accept(rejected); }
        };
        Entity owner = new Entity(level);
        net.neoforged.neoforge.entity.PartEntity<Entity> part = new net.neoforged.neoforge.entity.PartEntity<>(owner) { };
        part.setPos(1, 0, 1);
        net.neoforged.neoforge.entity.PartEntity<Entity> farPart = new net.neoforged.neoforge.entity.PartEntity<>(owner) { };
        farPart.setPos(100, 0, 100);
        level.parts.add(part);
        level.parts.add(farPart);
        AABB box = new AABB(-5, -5, -5, 5, 5, 5);
        assertEquals(List.of(near, part), SableEntityQueryApi.localEntities(level, box, entity -> entity != rejected));
        assertEquals(List.of("local"), used);

        level.getter = new LevelEntityGetter<>() {
            @Override public Entity get(int id) { return null; }
            @Override public Iterable<Entity> getAll() { return List.of(); }
            @Override public void get(AABB area, Consumer<Entity> output) { used.add("plain"); output.accept(near); }
        };
        assertEquals(List.of(near, part), SableEntityQueryApi.localEntities(level, box, entity -> true));
        assertEquals(List.of("local", "plain"), used);
        assertTrue(SableEntityQueryApi.localEntities(level, null, entity -> true).isEmpty());
    }

    /** A terminal as the colour mixin makes it: with its hex overlay. */
    private static final class HexTerminal extends Terminal implements ComputerCraftTerminalAccess {
        final TerminalColors colors = new TerminalColors(8, 2);

        HexTerminal() {
            super(8, 2, true);
        }

        @Override
        public TerminalColors terminalColors() {
            return colors;
        }
    }

    /** CC terminal methods take hex colours: setters keep them in the overlay, getters answer them, numbers go to the native method, blit paints hex cells. */
    @Test
    void computerCraftTerminalMethodsTakeHexColours() throws LuaException {
        HexTerminal term = new HexTerminal();
        TermMethods target = new TermMethods() {
            @Override public Terminal getTerminal() { return term; }
        };
        List<String> nativeCalls = new ArrayList<>();
        LuaMethod original = (t, ctx, args) -> { nativeCalls.add(String.valueOf(args.get(0))); return MethodResult.of("native"); };
        LuaMethod set = (LuaMethod) ComputerCraftTerminalColors.wrap("setTextColour", original);
        LuaMethod get = (LuaMethod) ComputerCraftTerminalColors.wrap("getTextColour", original);
        assertSame(original, ComputerCraftTerminalColors.wrap("write", original));

        assertEquals("native", get.apply(target, null, new ObjectArguments()).getResult()[0]);
        set.apply(target, null, new ObjectArguments("#FF8000"));
        assertEquals(0xFFFF8000L, term.colors.foreground());
        assertEquals("#FF8000", get.apply(target, null, new ObjectArguments()).getResult()[0]);
        set.apply(target, null, new ObjectArguments(2.0));
        assertEquals("2.0", nativeCalls.getLast());
        assertThrows(LuaException.class, () -> set.apply(target, null, new ObjectArguments("#nothex")));

        // A blit with a hex ink paints those cells and moves the cursor past the text.
        term.setCursorPos(1, 0);
        ComputerCraftTerminalColors.blit(term, new ObjectArguments("ab", "#00FF00", "ff"));
        assertEquals(0xFF00FF00L, term.colors.cell(1, 0, true));
        assertEquals(-1L, term.colors.cell(1, 0, false));
        assertEquals(3, term.getCursorX());
        assertEquals(" ab", term.getLine(0).toString().substring(0, 3));
        assertThrows(LuaException.class, () -> ComputerCraftTerminalColors.blit(term, new ObjectArguments("ab", "0", "ff")));
        ScriptTerminal snapshot = ComputerCraftTerminalColors.snapshot(term);
        assertEquals("ff00ff00", snapshot.foregroundHex().getFirst().substring(8, 16));
        assertEquals("ffff8000", snapshot.cursorHex());
    }

    /** The code editor indents after Enter, aligns a typed closer, undoes and redoes, and caps its text at 32768 characters. */
    @Test
    void codeEditorEditsWithIndentUndoAndLengthCap() {
        List<String> changes = new ArrayList<>();
        CodeEditor editor = new CodeEditor(Minecraft.getInstance().font, changes::add);
        editor.bounds(0, 0, 300, 200);
        editor.focused(true);
        for (char c : "function f()".toCharArray()) editor.charTyped(c);
        editor.keyPressed(GLFW.GLFW_KEY_ENTER);
        assertEquals("function f()\n\t", editor.source());
        for (char c : "end".toCharArray()) editor.charTyped(c);
        assertEquals("function f()\nend", editor.source());
        assertEquals(editor.source(), changes.getLast());
        editor.keyPressed(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertEquals("function f()\n\ten", editor.source());
        editor.keyPressed(GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);
        assertEquals("function f()\nend", editor.source());
        assertFalse(editor.charTyped('\u0007'));
        editor.keyPressed(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        editor.keyPressed(GLFW.GLFW_KEY_BACKSPACE);
        assertEquals("", editor.source());

        editor.source("x".repeat(32767));
        editor.keyPressed(GLFW.GLFW_KEY_END, GLFW.GLFW_MOD_CONTROL);
        editor.insert("abc");
        assertEquals(32768, editor.source().length());
        assertTrue(editor.source().endsWith("xa"));
        editor.focused(false);
        assertFalse(editor.charTyped('q'));
    }

    /** A blit with plain digit colours and the two hex planes paints the planes' cells. */
    @Test
    void computerCraftBlitWithHexPlanesPaintsThem() throws LuaException {
        HexTerminal term = new HexTerminal();
        TermMethods target = new TermMethods() {
            @Override public Terminal getTerminal() { return term; }
        };
        LuaMethod blit = (LuaMethod) ComputerCraftTerminalColors.wrap("blit", (LuaMethod) (t, ctx, args) -> MethodResult.of("native"));
        blit.apply(target, null, new ObjectArguments("ab", "00", "ff", "FF00FF00FF00FF00", "--------FF0000FF"));
        assertEquals(0xFF00FF00L, term.colors.cell(0, 0, true));
        assertEquals(0xFF0000FFL, term.colors.cell(1, 0, false));
    }

    /** Cutting all text while completions are open closes them, so Enter then breaks the line. */
    @Test
    void codeEditorCutClosesCompletions() {
        CodeEditor editor = new CodeEditor(Minecraft.getInstance().font, source -> {});
        editor.bounds(0, 0, 300, 200);
        editor.completions(List.of("print("));
        for (char c : "pri".toCharArray()) editor.charTyped(c);
        editor.keyPressed(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        editor.keyPressed(GLFW.GLFW_KEY_X, GLFW.GLFW_MOD_CONTROL);
        editor.keyPressed(GLFW.GLFW_KEY_ENTER);
        assertEquals("\n", editor.source());
    }
}
