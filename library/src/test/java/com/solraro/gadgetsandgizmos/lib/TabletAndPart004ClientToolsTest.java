/*
 * Checks client tools one at a time against small hand-built fixtures: a painted tablet app drawn
 * into a recording host, canvas layout math, panel widgets, the color picker, localized text in
 * NBT, skin lookups, connected-texture neighbours, the snapshot payload channel, and particle
 * limits and collision. Host records ui calls as strings and context wires a two-tab app so that
 * actions and refreshes land in a list, letting assertions compare plain string lists. Tests that
 * paint follow the order the widgets need: render or begin a frame and register widgets, then feed
 * clicks, characters and keys in screen coordinates.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;
import com.simibubi.create.foundation.block.connected.CTType;
import com.simibubi.create.foundation.block.connected.ConnectedTextureBehaviour;
import com.solraro.gadgetsandgizmos.lib.client.create.StateConnectedTextureBehaviour;
import com.solraro.gadgetsandgizmos.lib.client.render.ClientParticleBudget;
import com.solraro.gadgetsandgizmos.lib.client.render.TumblingSpriteParticle;
import com.solraro.gadgetsandgizmos.lib.client.render.WorldParticleCollision;
import com.solraro.gadgetsandgizmos.lib.client.tablet.PaintedContainerRenderer;
import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletAppClientContext;
import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletAppClientState;
import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletAppClientSurface;
import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletAppPanel;
import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletLauncherLayout;
import com.solraro.gadgetsandgizmos.lib.client.tablet.TabletLayout;
import com.solraro.gadgetsandgizmos.lib.client.ui.ColorPickerModal;
import com.solraro.gadgetsandgizmos.lib.profile.PlayerSkinLookup;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletAppDefinition;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletTabDefinition;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs of part 004: the tablet client framework, GUI pieces, skins, text, connected textures, particles. */
class TabletAndPart004ClientToolsTest {
    /**
     * One texture shared by every slot here that needs a texture, icon or sprite.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "textures/gui/test.png");

    /** What a tablet screen records from the ui and actions an app uses. */
    private static final class Host implements TabletAppClientContext.Ui {
        /**
         * Each ui request lands here as a "kind:detail" string, in call order.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Left false in every test here, so input is checked as for a tablet that is not
         * projected.
         */
        boolean projected;

        @Override public boolean projected() { return projected; }
        @Override public boolean placed() { return false; }
        @Override public void selectTab(String tabId) { calls.add("tab:" + tabId); }
        @Override public void openApp(ResourceLocation appId, String tabId) { calls.add("app:" + appId + "/" + tabId); }
        /**
         * Only the label is recorded; accept is never called, so no text edit completes.
         */
        @Override public void editText(String label, String value, int maxLength, Consumer<String> accept) { calls.add("edit:" + label); }
    }

    /**
     * Builds a context for a two-tab app with its first tab current, an empty tag and the whole
     * width by height as surface; actions record as "action=value" and the refresh runnable as
     * "refresh".
     */
    private static TabletAppClientContext context(Host host, List<String> actions, int mouseX, int mouseY, int width, int height) {
        TabletAppDefinition app = new TabletAppDefinition(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "cargo"),
            Component.literal("Cargo"), Component.literal("Cargo holds"), TEXTURE, 0x336699,
            List.of(new TabletTabDefinition("contents", Component.literal("Contents")),
                new TabletTabDefinition("resources", Component.literal("Resources"))));
        return new TabletAppClientContext(app, app.tabs().get(0), new CompoundTag(), new GuiGraphics(), Minecraft.getInstance().font,
            0, 0, width, height, new TabletAppClientSurface(0, 0, width, height), mouseX, mouseY,
            (action, value) -> actions.add(action + "=" + value), () -> actions.add("refresh"), host);
    }

    @Test
    void aPaintedContainerAppDrawsItsTabsAndATabClickSelectsThatTab() {
        Host host = new Host();
        List<String> actions = new ArrayList<>();
        PaintedContainerRenderer renderer = new PaintedContainerRenderer(new PaintedContainerRenderer.Skin(TEXTURE, TEXTURE, TEXTURE));
        // State lives outside the renderer and is passed with every call.
        TabletAppClientState state = renderer.createScreenState();
        // A 640x360 surface draws the 320x180 canvas at scale 2: the second tab button (x 57..100
        // on the canvas for two 43-wide tabs, y 160..171) is at screen (120, 330).
        TabletAppClientContext ctx = context(host, actions, 0, 0, 640, 360);
        // The click below is checked after a render, the same paint-then-click order the panel
        // test uses.
        renderer.render(ctx, state);
        // 120 / 2 = 60 and 330 / 2 = 165 land inside the second tab's 57..100 by 160..171 box, so
        // the host records a selection of the resources tab.
        assertTrue(renderer.mouseClicked(ctx, state, 120, 330, 0));
        assertEquals(List.of("tab:resources"), host.calls);
        // The right button only presses widgets on a projected tablet.
        assertFalse(renderer.mouseClicked(ctx, state, 120, 330, 1));
        // The recorded "refresh=" shows refresh goes out through the action callback with an empty
        // value, not through the refresh runnable, which would record "refresh".
        renderer.refresh(ctx, state);
        assertEquals(List.of("refresh="), actions);
    }

    @Test
    void theLayoutStretchesFitsAndProjectsCanvasRectangles() {
        TabletLayout canvas = new TabletLayout(320, 180);
        // Stretch scales the axes apart: 640 / 320 = 2 across, 180 / 180 = 1 down.
        TabletLayout.Bounds stretched = canvas.stretch(10, 20, 640, 180);
        assertEquals(2.0, stretched.scaleX());
        assertEquals(1.0, stretched.scaleY());
        // Index 7 of the launcher sits at (144, 83) on the canvas, 32x43.
        assertEquals(new TabletLayout.Rect(298, 103, 64, 43), TabletLauncherLayout.app(TabletLauncherLayout.bounds(10, 20, 640, 180), 7));
        // Fit takes the smaller scale, min(400 / 320, 400 / 180) = 1.25, giving 400 by 225 and
        // centring it down by (400 - 225) / 2 = 87.5, kept as 87.
        TabletLayout.Bounds fitted = canvas.fit(0, 0, 400, 400);
        assertEquals(new TabletLayout.Bounds(0, 87, 400, 225, 1.25, 1.25), fitted);
        // No apps still gives one page; eleven need a second.
        assertEquals(1, TabletLauncherLayout.pageCount(0));
        assertEquals(2, TabletLauncherLayout.pageCount(11));
        // A zero-size rectangle contains no point, not even its own corner.
        assertFalse(new TabletLayout.Rect(0, 0, 0, 0).contains(0, 0));
    }

    @Test
    void panelInputsTakeFocusTextAndBackspaceAndDisabledButtonsSwallowClicks() {
        Host host = new Host();
        TabletAppPanel panel = new TabletAppPanel();
        List<String> pressed = new ArrayList<>();
        TabletAppClientContext ctx = context(host, new ArrayList<>(), 0, 0, 320, 180);
        // false keeps values from the previous frame; widgets are registered below before any
        // input is fed.
        panel.begin(ctx, false);
        panel.paintedInput(ctx, "search", 10, 10, 100, 14, "Search");
        panel.paintedButton(ctx, region(), 10, 40, 40, 11, "Go", true, () -> pressed.add("go"));
        panel.paintedButton(ctx, region(), 60, 40, 40, 11, "Off", false, () -> pressed.add("off"));

        // With nothing focused a typed character is not consumed.
        assertFalse(panel.charTyped('x'));
        // (20, 15) lies inside the input's 10..110 by 10..24 box, so the click focuses it.
        assertTrue(panel.click(20, 15, 0));
        assertEquals("search", panel.focused());
        panel.charTyped('a');
        panel.charTyped('b');
        // The key press takes the last character off "ab", leaving "a".
        assertTrue(panel.keyPressed(259, 0));
        assertEquals("a", panel.value("search"));
        // (70, 45) hits the disabled button at 60..100 by 40..51: the click is consumed but its
        // action does not run.
        assertTrue(panel.click(70, 45, 0));
        // (20, 45) hits the enabled button at 10..50, which runs its action.
        assertTrue(panel.click(20, 45, 0));
        assertEquals(List.of("go"), pressed);
        // Clicking the buttons has taken focus off the input.
        assertNull(panel.focused());
        // Outside every widget the click is not consumed.
        assertFalse(panel.click(300, 170, 0));
        // A new frame keeps values unless it asks for a reset.
        panel.begin(ctx, true);
        assertEquals("", panel.value("search"));
    }

    private static com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion region() {
        // One region shared by both buttons; they differ only in position, label and enabled
        // state.
        return new com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion(TEXTURE, 320, 400, 0, 0, 43, 11);
    }

    @Test
    void theColorPickerReportsTypedHexAndConfirmsOrCancels() {
        List<Integer> changes = new ArrayList<>();
        List<String> ends = new ArrayList<>();
        // Changes go to the first callback; confirm and cancel both append to the shared ends
        // list.
        ColorPickerModal picker = new ColorPickerModal(0xFFFF0000, changes::add, () -> ends.add("done"), () -> ends.add("cancel"));
        assertEquals(0xFFFF0000, picker.color());
        // On a 320-wide screen the 150-wide modal is centred at x (320 - 150) / 2 = 85.
        picker.render(new GuiGraphics(), Minecraft.getInstance().font, 320, 180, ColorPickerModal.Chrome.DEFAULT, 0, 0);
        // The hex field sits right of the hue strip: x 110..159 of the 150-wide modal at (85, 31).
        assertTrue(picker.mouseClicked(85 + 120, 31 + 60, 0));
        for (char c : "00ff80".toCharArray()) picker.charTyped(c, 0);
        // Six typed digits give one change, not six, so partial hex is not reported; the top byte
        // stays FF.
        assertEquals(List.of(0xFF00FF80), changes);
        assertEquals(0xFF00FF80, picker.color());
        // The key press confirms: the done callback runs and the picker closes.
        assertTrue(picker.keyPressed(257, 0, 0));
        assertFalse(picker.isOpen());
        ColorPickerModal other = new ColorPickerModal(0xFF000000, changes::add, () -> ends.add("done"), () -> ends.add("cancel"));
        other.render(new GuiGraphics(), Minecraft.getInstance().font, 320, 180, null, 0, 0);
        // A click outside the modal cancels.
        assertTrue(other.mouseClicked(1, 1, 0));
        // The first picker confirmed and the second cancelled, in that order.
        assertEquals(List.of("done", "cancel"), ends);
    }

    @Test
    void localizedTextRoundTripsThroughNbtAndReadsOddTagsAsText() {
        CompoundTag tag = new CompoundTag();
        // Stores a translatable component, a key plus one argument, under "Error".
        LocalizedText.put(tag, "Error", Component.translatable("gadgetsngizmos.text.cancel", "x"));
        Component read = LocalizedText.read(tag, "Error");
        // Reading back keeps the translation key.
        assertEquals("gadgetsngizmos.text.cancel", ((net.minecraft.network.chat.MutableComponent) read).getKey());
        tag.putString("Plain", "hello");
        // A plain string tag reads back as its text.
        assertEquals("hello", LocalizedText.read(tag, "Plain").getString());
        tag.put("Number", IntTag.valueOf(3));
        // A tag of another type, here an int, and a missing key both read as empty text rather
        // than failing.
        assertEquals("", LocalizedText.read(tag, "Number").getString());
        assertEquals("", LocalizedText.read(tag, "Missing").getString());
    }

    @Test
    void skinLookupsRejectBadNamesShareOneLookupAndClassifyProfiles() {
        // Clears the shared lookup cache so the identity check below cannot be met by an earlier
        // test's future.
        PlayerSkinLookup.clear();
        assertEquals("Steve", PlayerSkinLookup.normalizePlayerName("  Steve "));
        // A name with spaces is refused: the future completes with PLAYER_DOES_NOT_EXIST.
        PlayerSkinLookup.LookupResult bad = PlayerSkinLookup.lookup("no spaces allowed").join();
        assertEquals(PlayerSkinLookup.Status.PLAYER_DOES_NOT_EXIST, bad.status());
        CompletableFuture<PlayerSkinLookup.LookupResult> first = PlayerSkinLookup.lookup("Nobody_Here");
        // Names that differ only in case share one pending future.
        assertSame(first, PlayerSkinLookup.lookup("nobody_here"));
        assertFalse(first.join().found());

        GameProfile plain = new GameProfile(java.util.UUID.randomUUID(), "Alex");
        // A profile without a textures property classifies as NO_SKIN.
        assertEquals(PlayerSkinLookup.Status.NO_SKIN, PlayerSkinLookup.fromProfile(plain).status());
        plain.getProperties().put("textures", new Property("textures", "e30="));
        // Once a textures property is present the profile counts as found.
        assertTrue(PlayerSkinLookup.fromProfile(plain).found());
        // A null profile is treated as a player that does not exist.
        assertEquals(PlayerSkinLookup.Status.PLAYER_DOES_NOT_EXIST, PlayerSkinLookup.fromProfile(null).status());
    }

    @Test
    void connectedFacesFindTheirSameStateNeighboursOnTheRequiredSides() {
        ServerLevel level = new MinecraftServer().overworld();
        BlockPos pos = new BlockPos(0, 70, 0);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // On the north face "up" is up and "right" is west.
        level.setBlock(pos.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(pos.west(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Dirt to the east is a different state, so left stays unconnected; nothing is placed
        // below, so down is false too.
        level.setBlock(pos.east(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        CTType type = sheet();
        TextureAtlasSprite original = TextureAtlasSprite.blank(TextureAtlas.LOCATION_BLOCKS, TEXTURE);
        // The target sprite spans U 0.5..1.0 and V 0.0..0.5, so each tile of the 2x2 sheet is a
        // 0.25 square.
        CTSpriteShiftEntry shift = new CTSpriteShiftEntry(type, original,
            new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, original.contents(), 0.5F, 1.0F, 0.0F, 0.5F));
        StateConnectedTextureBehaviour behaviour = new StateConnectedTextureBehaviour(shift);
        assertSame(type, behaviour.getDataType(level, pos, Blocks.STONE.defaultBlockState(), Direction.NORTH));
        ConnectedTextureBehaviour.CTContext context = behaviour.buildContext(level, pos, Blocks.STONE.defaultBlockState(),
            Direction.NORTH, ConnectedTextureBehaviour.ContextRequirement.SIDES);
        // Up and right connected give index 1 + 2 = 3 from sheet(), the tile checked below.
        assertTrue(context.up);
        assertTrue(context.right);
        assertFalse(context.left);
        assertFalse(context.down);
        // Tile 3 of a 2x2 sheet is its bottom-right quarter: the original's centre lands at its centre.
        assertEquals(0.875F, shift.getTargetU(0.5F, 3), 1e-6F);
        assertEquals(0.375F, shift.getTargetV(0.5F, 3), 1e-6F);
        // Asking for the up face with a fresh blank sprite, not the shift's original, yields no
        // shift.
        assertNull(behaviour.getShift(Blocks.STONE.defaultBlockState(), Direction.UP,
            TextureAtlasSprite.blank(TextureAtlas.LOCATION_BLOCKS, TEXTURE)));
    }

    private static CTType sheet() {
        return new CTType() {
            @Override public ResourceLocation getId() { return TEXTURE; }
            @Override public int getSheetSize() { return 2; }
            @Override public ConnectedTextureBehaviour.ContextRequirement getContextRequirement() {
                return ConnectedTextureBehaviour.ContextRequirement.SIDES;
            }
            @Override public int getTextureIndex(ConnectedTextureBehaviour.CTContext context) {
                // Up adds 1 and right adds 2, so the four combinations index tiles 0..3.
                return (context.up ? 1 : 0) + (context.right ? 2 : 0);
            }
        };
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void theSnapshotChannelRegistersItsTwoPayloadsAndARequestCrossesTheWireIntact() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "test_snapshot");
        com.solraro.gadgetsandgizmos.lib.network.BlockEntitySnapshotChannel channel = new com.solraro.gadgetsandgizmos.lib.network.BlockEntitySnapshotChannel(
            new com.solraro.gadgetsandgizmos.lib.network.PayloadTransferChannel(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "test_transfer")),
            id, (player, target) -> null);
        net.neoforged.neoforge.network.registration.PayloadRegistrar registrar = new net.neoforged.neoforge.network.registration.PayloadRegistrar("1");
        channel.register(registrar);
        // Read in registration order, which puts the request payload, named by the id plus
        // "_request", before the snapshot payload.
        List<ResourceLocation> ids = registrar.getRegistrations().stream().map(registration -> registration.type().id()).toList();
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "test_snapshot_request"), id), ids);

        // Requests made before the client side is installed go nowhere.
        com.solraro.gadgetsandgizmos.lib.menuconfig.MenuConfigTarget target =
            new com.solraro.gadgetsandgizmos.lib.menuconfig.MenuConfigTarget(new BlockPos(1, 2, 3), java.util.UUID.randomUUID());
        List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> sent = new ArrayList<>();
        channel.request(target, Level.OVERWORLD.location());
        // Installing the client gives requests a sink; the second argument ignores incoming data.
        channel.installClient(sent::add, (t, data) -> { });
        channel.request(target, Level.OVERWORLD.location());
        // Only the request made after installing was sent.
        assertEquals(1, sent.size());
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(
            io.netty.buffer.Unpooled.buffer(), net.minecraft.core.RegistryAccess.EMPTY);
        // Registration 0 is the request payload, so its codec matches what was sent.
        net.minecraft.network.codec.StreamCodec codec = registrar.getRegistrations().get(0).codec();
        codec.encode(buf, sent.get(0));
        // Encoding then decoding gives back an equal payload.
        assertEquals(sent.get(0), codec.decode(buf));
    }

    @Test
    void tumblingParticlesStopAtTheTickBudgetAndLandOnBlocks() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        SpriteSet sprites = new SpriteSet() {
            @Override public TextureAtlasSprite get(int age, int lifetime) { return TextureAtlasSprite.blank(TextureAtlas.LOCATION_PARTICLES, TEXTURE); }
            @Override public TextureAtlasSprite get(RandomSource random) { return get(0, 0); }
        };
        TumblingSpriteParticle.Provider provider = new TumblingSpriteParticle.Provider(sprites, 0.1F, 20);
        SimpleParticleType type = null;
        int made = 0;
        // All 200 tries happen with no tick in between, so they share one tick's budget.
        for (int i = 0; i < 200; i++) {
            if (provider.createParticle(type, level, 0, 80, 0, 0, 0, 0) != null) made++;
        }
        // 128 new particles per tick at most.
        assertEquals(128, made);

        level.setBlock(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // From y 65.2 moving down 0.5, the stone at y 64 has its top at 65, so the fall is clipped
        // to 0.199, just short of the 0.2 gap, while x motion passes unchanged.
        Vec3 moved = WorldParticleCollision.clipMotion(level, new Vec3(0.5, 65.2, 0.5), new Vec3(0.1, -0.5, 0));
        assertEquals(-0.199, moved.y, 1e-9);
        assertEquals(0.1, moved.x, 1e-9);

        // With 2 as the first argument the third acquire fails while two are held.
        ClientParticleBudget budget = new ClientParticleBudget(2, 5);
        assertTrue(budget.tryAcquire(level));
        assertTrue(budget.tryAcquire(level));
        assertFalse(budget.tryAcquire(level));
        budget.release(level);
        budget.release(level);
        // The third release, one more than was acquired, leaves the count at 0 rather than below
        // it.
        budget.release(level);
        assertEquals(0, budget.live(level));
        // A null level is refused.
        assertFalse(budget.tryAcquire(null));
    }
}
