/*
 * Tests four library calls other code makes. ServerTitleApi.send builds title packets and sends
 * them to players picked by name, or else to a fallback UUID. SimulatedDockingApi reads and steers
 * a docking connector. CreateScheduleInputFields reads a schedule input's widgets to edit its
 * data. TabletNotifications keeps a notification list per tablet and per app. Each test builds its
 * own server or data; title packets are checked through the list each player connection keeps of
 * what it was sent.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.schedule.IScheduleInput;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;
import com.solraro.gadgetsandgizmos.lib.chat.ServerTitleApi;
import com.solraro.gadgetsandgizmos.lib.client.schedule.CreateScheduleInputFields;
import com.solraro.gadgetsandgizmos.lib.compat.simulated.SimulatedDockingApi;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletNotification;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletNotifications;
import com.solraro.gadgetsandgizmos.lib.tablet.TabletStorageApi;

import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Library calls that callers hand in: server titles, docking connector helpers, schedule input fields, tablet notifications. */
class TitlesDockingAndScheduleFieldsTest {
    /**
     * The packets sent to the player so far; the tests take getLast for the newest.
     */
    private static List<Packet<?>> sent(ServerPlayer player) {
        return player.connection.sentPackets();
    }

    private static ServerTitleApi.Text text(String message, boolean json) {
        // Every text gets the same style arguments. The colour 0x12FF8844 carries an extra top
        // byte, and the title's colour comes out as 0xFF8844. The last argument is junk and must
        // not stop the send.
        return new ServerTitleApi.Text(message, json, 0x12FF8844, true, "inherit", "true", null, "false", "nonsense");
    }

    @Test
    void titlesReachTheNamedPlayersOrTheFallbackWithTheirStyle() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer alice = Host.player(server.overworld(), "Alice");
        ServerPlayer bob = Host.player(server.overworld(), "Bob");

        // Names match ignoring case and surrounding spaces, so " alice " reaches Alice. With a
        // name matched, the fallback Bob gets nothing.
        assertTrue(ServerTitleApi.send(server, List.of(" alice "), bob.getUUID(), ServerTitleApi.Action.TITLE,
                text("{\"text\":\"Docked\",\"bold\":true}", true), null));
        // Bold comes from the JSON; italic comes from the style arguments, since the JSON sets
        // none.
        Component title = ((ClientboundSetTitleTextPacket) sent(alice).getLast()).text();
        assertEquals("Docked", title.getString());
        assertTrue(title.getStyle().isBold());
        assertTrue(title.getStyle().isItalic());
        assertEquals(0xFF8844, title.getStyle().colorValue());
        assertTrue(sent(bob).isEmpty());

        // Without names the fallback player alone gets it.
        assertTrue(ServerTitleApi.send(server, List.of(), bob.getUUID(), ServerTitleApi.Action.ACTIONBAR, text("Hold", false), null));
        assertEquals("Hold", ((ClientboundSetActionBarTextPacket) sent(bob).getLast()).text().getString());
        // Alice still has only the one title packet from before.
        assertEquals(1, sent(alice).size());

        // Seconds convert at 20 ticks each: a 1 s fade in is 20, a 3.5 s stay is 70, and a
        // negative fade out becomes 0.
        assertTrue(ServerTitleApi.send(server, List.of("Bob"), null, ServerTitleApi.Action.TIMES, null,
                ServerTitleApi.Animation.of(1, 3.5, -2, ServerTitleApi.TimeUnit.parse("SECONDS"))));
        assertEquals(new ClientboundSetTitlesAnimationPacket(20, 70, 0), sent(bob).getLast());
        // The action name is parsed ignoring case, and clear sends the clear packet without its
        // reset flag.
        ServerTitleApi.send(server, List.of("Bob"), null, ServerTitleApi.Action.parse("clear"), null, null);
        assertEquals(new ClientboundClearTitlesPacket(false), sent(bob).getLast());
        // Reset sends the same packet with the reset flag set.
        ServerTitleApi.send(server, List.of("Bob"), null, ServerTitleApi.Action.RESET, null, null);
        assertEquals(new ClientboundClearTitlesPacket(true), sent(bob).getLast());

        // Nobody matched, or text that is no component: nothing goes out to anyone.
        assertFalse(ServerTitleApi.send(server, List.of("carol"), alice.getUUID(), ServerTitleApi.Action.TITLE, text("x", false), null));
        int before = sent(alice).size() + sent(bob).size();
        // The JSON literal null gives no component, so send throws before any packet reaches
        // either named player.
        assertThrows(IllegalArgumentException.class, () -> ServerTitleApi.send(server, List.of("Alice", "Bob"), null,
                ServerTitleApi.Action.TITLE, text("null", true), null));
        assertEquals(before, sent(alice).size() + sent(bob).size());
    }

    /** A docking connector as the library's power mixin makes it. */
    private static final class Connector extends DockingConnectorBlockEntity
            implements SimulatedDockingApi.PowerControl, SimulatedDockingApi.AlignmentPolicy {
        /**
         * Only needed to construct connectors; they are placed with setBlockEntity rather than
         * built from this type.
         */
        static final BlockEntityType<Connector> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(Blocks.STONE));
        /**
         * The value the power automation holds, read and written through PowerControl.
         */
        boolean powered;
        /**
         * Degrees per roll step; 0 means no step.
         */
        double rollStep;

        Connector(BlockPos pos) {
            super(TYPE, pos, Blocks.STONE.defaultBlockState());
        }

        @Override
        public boolean dockingAutomationPowered() {
            return powered;
        }

        @Override
        public void dockingAutomationPowered(boolean powered) {
            this.powered = powered;
        }

        @Override
        public double dockingRollStepDegrees() {
            return rollStep;
        }
    }

    @Test
    void dockingConnectorsFindLoadedPeersHoldPowerAndDockByRollSteps() {
        ServerLevel level = new MinecraftServer().overworld();
        Connector first = new Connector(new BlockPos(0, 64, 0));
        Connector second = new Connector(new BlockPos(0, 64, 3));
        level.setBlockEntity(first);
        level.setBlockEntity(second);
        first.otherConnectorPosition = second.getBlockPos();
        second.otherConnectorPosition = first.getBlockPos();
        // A peer is found when the other position is set and a loaded Connector sits there.
        assertSame(second, SimulatedDockingApi.loadedPeer(first));
        second.otherConnectorPosition = null;
        // A null position gives no peer.
        assertNull(SimulatedDockingApi.loadedPeer(second));
        first.otherConnectorPosition = new BlockPos(9, 64, 9);
        // A position with no block entity gives no peer either.
        assertNull(SimulatedDockingApi.loadedPeer(first));

        // The real signal, or the power automation holds.
        assertFalse(SimulatedDockingApi.effectivePower(level, first.getBlockPos(), false));
        first.dockingAutomationPowered(true);
        // Either source is enough: held power with no signal, or, for second, whose held value is
        // still false, a signal alone.
        assertTrue(SimulatedDockingApi.effectivePower(level, first.getBlockPos(), false));
        assertTrue(SimulatedDockingApi.effectivePower(level, second.getBlockPos(), true));

        // Without a roll step the pair's own alignment stands; with 90 degree steps a target 80
        // degrees round is met by the nearest step, 10 degrees back.
        Vector3d diff = new Vector3d(5, 5, 5);
        Quaterniond target = new Quaterniond().rotateY(Math.toRadians(80));
        // With no roll step on either connector, it returns false and leaves diff as it was.
        assertFalse(SimulatedDockingApi.resolveAlignment(first, second, target, diff));
        assertEquals(new Vector3d(5, 5, 5), diff);
        second.rollStep = 90.0;
        // Setting the step on second alone is enough. Diff is overwritten with the correction: -10
        // degrees about Y, nothing about X or Z.
        assertTrue(SimulatedDockingApi.resolveAlignment(first, second, target, diff));
        assertEquals(0.0, diff.x, 1.0E-9);
        assertEquals(Math.toRadians(-10), diff.y, 1.0E-9);
        assertEquals(0.0, diff.z, 1.0E-9);
    }

    /** A schedule condition with a mode selector and a text field. */
    private record Condition(CompoundTag data) implements IScheduleInput {
        @Override
        public ResourceLocation getId() {
            return ResourceLocation.fromNamespaceAndPath("test", "condition");
        }

        @Override
        public CompoundTag getData() {
            return data;
        }

        @Override
        public void initConfigurationWidgets(ModularGuiLineBuilder builder) {
            // Two widgets, keyed Mode and Text; the data's Other key has no widget.
            builder.addSelectionScrollInput(0, 60, (input, label) -> input.forOptions(List.of(Component.literal("Any"), Component.literal("All"))), "Mode");
            builder.addTextInput(70, 80, (box, tooltip) -> { }, "Text");
        }
    }

    @Test
    void scheduleInputFieldsEditOnlyWhatTheWidgetsKeep() {
        CompoundTag data = new CompoundTag();
        data.putInt("Mode", 0);
        data.putString("Text", "North");
        data.putInt("Other", 5);
        Condition condition = new Condition(data);
        CreateScheduleInputFields fields = new CreateScheduleInputFields(condition, new Font());

        // The selector's options are its choices; a text box has none.
        assertEquals(List.of("Any", "All"), fields.choices("Mode").stream().map(Component::getString).toList());
        assertEquals(List.of(), fields.choices("Text"));
        // Edit returns a new tag: Mode changes, the unrelated Other value is kept, and the
        // condition's own data is left at 0.
        CompoundTag edited = fields.edit(condition, "Mode", "1");
        assertEquals(1, edited.getInt("Mode"));
        assertEquals(5, edited.getInt("Other"));
        assertEquals(0, condition.getData().getInt("Mode"));
        // Index 2 lies past the two options, and "one" is not a number, so both return null.
        assertNull(fields.edit(condition, "Mode", "2"));
        assertNull(fields.edit(condition, "Mode", "one"));
        assertEquals("South", fields.edit(condition, "Text", "South").getString("Text"));
        // Keys with no widget behind them, made-up or present in the data, return null.
        assertNull(fields.edit(condition, "Dummy", "x"));
        assertNull(fields.edit(condition, "Other", "1"));
    }

    @Test
    void tabletNotificationsKeepTheNewestThirtyTwoPerApp() {
        java.util.UUID tablet = java.util.UUID.randomUUID();
        ResourceLocation mail = ResourceLocation.fromNamespaceAndPath("test", "mail");
        ResourceLocation map = ResourceLocation.fromNamespaceAndPath("test", "map");
        // There are 33 posts, n0 to n32; the cap of 32 drops the oldest, n0, so n1 comes first.
        for (int i = 0; i < 33; i++) TabletNotifications.post(tablet, mail, new TabletNotification("n" + i, "Title", "Body", i));
        List<TabletNotification> listed = TabletNotifications.list(tablet, mail);
        assertEquals(32, listed.size());
        assertEquals("n1", listed.getFirst().id());
        // Posting an id again replaces it and moves it to the end; other apps keep their own lists.
        TabletNotifications.post(tablet, mail, new TabletNotification("n1", "Again", "", 99));
        assertEquals("Again", TabletNotifications.list(tablet, mail).getLast().title());
        // The count stays 32, because the repeated id replaced its old entry.
        assertEquals(32, TabletNotifications.count(tablet, mail));
        // A notification with an empty id is not stored.
        TabletNotifications.post(tablet, map, new TabletNotification("", "no id", "", 0));
        assertEquals(0, TabletNotifications.count(tablet, map));
        TabletNotifications.dismiss(tablet, mail, "n1");
        assertEquals(31, TabletNotifications.count(tablet, mail));
        TabletNotifications.clear(tablet, mail);
        assertEquals(0, TabletNotifications.count(tablet, mail));
        // Clearing removes the Notifications entry from the app's tablet storage instead of
        // leaving it empty.
        assertFalse(TabletStorageApi.storage().app(tablet, mail).contains("Notifications"));
    }
}
