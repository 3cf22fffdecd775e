/*
 * Each test gets a new server, its overworld, and a stone block at (0, 64, 0) carrying a
 * TestCamera, with ref pointing at it. The tests drive remote viewing through the same payload
 * handlers the client's packets reach, check that a panel claim belongs to one player until its
 * time runs out (with an injected clock), and check how references resolve, how rig values wrap
 * and clamp, how raycast filters and traces behave, and how the capture budget spaces captures.
 * Packets sent to a player are read back from PacketDistributor's record.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.Host;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Remote viewing through the payloads the client sends, and the rules of panel control, references and rays. */
class RemoteViewTest {
    /**
     * Rebuilt before every test, so no world or camera state carries over between tests.
     */
    private MinecraftServer server;
    private ServerLevel level;
    private TestCamera camera;
    private ViewReference ref;

    @BeforeEach
    void world() {
        server = new MinecraftServer();
        level = server.overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        camera = new TestCamera(pos);
        level.setBlockEntity(camera);
        ref = ViewReference.of(camera);
    }

    private ServerPlayer player(String name) {
        // The player is added to the level so the lookups the sessions make can find it.
        ServerPlayer player = new ServerPlayer(level, name);
        level.addFreshEntity(player);
        return player;
    }

    /**
     * Picks out, in send order, the packets recorded for this player that have the given payload
     * type.
     */
    private static <T extends CustomPacketPayload> List<T> sent(ServerPlayer player, Class<T> type) {
        return PacketDistributor.sentTo(player).stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void aViewerSteersTheCameraThroughTheClientsPayloads() {
        ServerPlayer viewer = player("viewer");
        assertTrue(RemoteViewSessions.open(viewer, ref));
        assertTrue(camera.controlled);
        RemoteViewStatePayload opened = sent(viewer, RemoteViewStatePayload.class).getLast();
        assertTrue(opened.active());
        // The open state packet carries the source as a tag that resolves back to the same
        // reference.
        assertEquals(ref, ViewReference.fromTag(opened.source()));

        // Flashlight: one toggle per game tick.
        RemoteViewActionPayload.handle(new RemoteViewActionPayload(RemoteViewActionPayload.Action.FLASHLIGHT), Host.from(viewer));
        RemoteViewActionPayload.handle(new RemoteViewActionPayload(RemoteViewActionPayload.Action.FLASHLIGHT), Host.from(viewer));
        assertTrue(camera.settings.flashlight());
        server.tickServer();
        // After a server tick the next toggle is accepted again and turns the light off.
        RemoteViewActionPayload.handle(new RemoteViewActionPayload(RemoteViewActionPayload.Action.FLASHLIGHT), Host.from(viewer));
        assertFalse(camera.settings.flashlight());

        // Input turns the rig; a block five ahead along -Z answers the raycast.
        RemoteViewPayload.handle(new RemoteViewPayload(0.0, 0.0, 10.0, false), Host.from(viewer));
        // The rig's field of view is changed by the input's third value, here to 60.
        assertEquals(60.0, camera.rig.state().fov(), 1.0E-9);
        level.setBlock(new BlockPos(0, 64, -5), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        RemoteViewActionPayload.handle(new RemoteViewActionPayload(RemoteViewActionPayload.Action.RAYCAST), Host.from(viewer));
        RemoteViewRaycastPayload ray = sent(viewer, RemoteViewRaycastPayload.class).getLast();
        assertTrue(ray.hit());
        // From the camera block's centre at z 0.5, the south face of the block at z -5 lies at z
        // -4, a distance of 4.5.
        assertEquals(4.5, ray.distance(), 1.0E-6);

        // Leaving hands the camera back and tells the client.
        RemoteViewPayload.handle(new RemoteViewPayload(0.0, 0.0, 0.0, true), Host.from(viewer));
        assertFalse(camera.controlled);
        assertFalse(RemoteViewSessions.isLocked(viewer));
        assertFalse(sent(viewer, RemoteViewStatePayload.class).getLast().active());
    }

    @Test
    void panelControlBelongsToOnePlayerUntilItLapses() {
        ServerPlayer alice = player("alice");
        ServerPlayer bob = player("bob");
        long[] now = {0L};
        // The claim clock is static, so it is put back in finally; otherwise later tests would run
        // on the frozen time.
        ViewControlSessions.clock = () -> now[0];
        try {
            // Alice's input sets the mode to MANUAL, the fov to 40 and, with a last value of 1,
            // the flashlight on.
            assertTrue(ViewControlSessions.apply(alice, ref, new ViewControlInput(1.5, -2.0, 40.0, "MANUAL", 1)));
            assertEquals(new ViewControlState(ViewRig.Mode.MANUAL, 40.0, true), camera.settings);
            assertEquals(1.5, camera.rig.state().pan(), 1.0E-9);
            assertEquals(-92.0, camera.rig.state().tilt(), 1.0E-9);

            // Bob waits for Alice's claim to lapse.
            assertFalse(ViewControlSessions.apply(bob, ref, new ViewControlInput(0, 0, -1, "", -1)));
            assertFalse(ViewControlSessions.available(ref, bob.getUUID()));
            // One nanosecond past CLAIM_NANOS lets the claim lapse, so Bob can take over.
            now[0] += ViewControlSessions.CLAIM_NANOS + 1;
            // A last value of 0 turns the flashlight off, while an empty mode leaves MANUAL in
            // place.
            assertTrue(ViewControlSessions.apply(bob, ref, new ViewControlInput(0, 0, -1, "", 0)));
            assertFalse(camera.settings.flashlight());
            assertEquals(ViewRig.Mode.MANUAL, camera.settings.mode());

            // Out-of-range or unknown input changes nothing.
            assertFalse(ViewControlSessions.apply(bob, ref, new ViewControlInput(4.0, 0, -1, "", -1)));
            assertFalse(ViewControlSessions.apply(bob, ref, new ViewControlInput(0, 0, 200.0, "", -1)));
            assertFalse(ViewControlSessions.apply(bob, ref, new ViewControlInput(0, 0, -1, "ORBIT", -1)));

            // Only the holder may open a remote view; that releases the claim, and a remotely viewed
            // camera takes no panel input.
            assertFalse(RemoteViewSessions.open(alice, ref));
            assertTrue(RemoteViewSessions.open(bob, ref));
            // Opening the remote view released Bob's claim, yet Alice's panel input is still
            // refused while the view is open.
            assertTrue(ViewControlSessions.available(ref, alice.getUUID()));
            assertFalse(ViewControlSessions.apply(alice, ref, new ViewControlInput(0, 0, -1, "", 1)));
            RemoteViewSessions.close(bob);
        } finally {
            ViewControlSessions.clock = System::nanoTime;
        }
    }

    @Test
    void referencesResolveOnlyTheSourceTheyName() {
        // A world camera's reference has no sub-level id, only the dimension and the block
        // position.
        assertEquals(new ViewReference(Level.OVERWORLD.location(), null, new BlockPos(0, 64, 0)), ref);
        assertEquals(ref, ViewReference.fromTag(ref.toTag()));
        // A tag with no data reads as null, not as some default reference.
        assertNull(ViewReference.fromTag(new CompoundTag()));
        assertTrue(ref.isInDimension(level));
        assertEquals(camera, ref.resolve(level));

        assertNull(ref.resolve(server.getLevel(Level.NETHER)));
        // A null level is never the reference's dimension.
        assertFalse(ref.isInDimension(null));
        // A reference into a sub-level does not find a camera standing in the world.
        assertNull(new ViewReference(ref.dimension(), UUID.randomUUID(), ref.blockPos()).resolve(level));
        // Nor does one at a block entity that is no view source, or at an empty position.
        level.setBlockEntity(new net.minecraft.world.level.block.entity.BlockEntity(TestCamera.TYPE, new BlockPos(3, 64, 0),
                Blocks.STONE.defaultBlockState()));
        assertNull(new ViewReference(ref.dimension(), null, new BlockPos(3, 64, 0)).resolve(level));
        assertNull(new ViewReference(ref.dimension(), null, new BlockPos(9, 64, 9)).resolve(level));
        // Removing the camera's block entity makes the same reference resolve to null.
        level.removeBlockEntity(ref.blockPos());
        assertNull(ref.resolve(level));
    }

    @Test
    void rigsWrapPanAndKeepTiltAndFieldOfViewInRange() {
        ViewRig.State aim = new ViewRig.State(170.0, -10.0, 10.0);
        // Pan 170 plus 20 wraps to -170; tilt -10 plus 30 is held at 0; the fov input narrows the
        // view down to MIN_FOV.
        ViewRig.State turned = ViewControlPrediction.applyInput(aim, 20.0, 30.0, 10.0);
        assertEquals(-170.0, turned.pan(), 1.0E-9);
        assertEquals(0.0, turned.tilt(), 1.0E-9);
        assertEquals(ViewRig.MIN_FOV, turned.fov(), 1.0E-9);
        // Tilt -10 minus 400 stops at -180, and a large negative fov input widens the view to
        // MAX_FOV.
        assertEquals(-180.0, ViewControlPrediction.applyInput(aim, 0.0, -400.0, -500.0).tilt(), 1.0E-9);
        assertEquals(ViewRig.MAX_FOV, ViewControlPrediction.applyInput(aim, 0.0, 0.0, -500.0).fov(), 1.0E-9);
        // NaN in every field falls back to the neutral state.
        assertEquals(ViewRig.State.NEUTRAL, new ViewRig.State(Double.NaN, Double.NaN, Double.NaN));

        // The control state's tag form: an unknown mode reads as LOCKED, the fov stays in range.
        ViewControlState state = new ViewControlState(ViewRig.Mode.SWEEP, 300.0, true, true, false);
        assertEquals(state, ViewControlState.fromTag(state.toTag()));
        assertEquals(ViewRig.MAX_FOV, state.fov(), 1.0E-9);
        CompoundTag odd = state.toTag();
        // An unknown mode name reads back as LOCKED.
        odd.putString("Mode", "orbit");
        assertEquals(ViewRig.Mode.LOCKED, ViewControlState.fromTag(odd).mode());
    }

    @Test
    void filtersAcceptByCategoryOrIdAsAllowOrBlockList() {
        UUID body = UUID.randomUUID();
        var stone = Blocks.STONE.defaultBlockState();
        // The string form is split on commas, trimmed, lowercased, and its spaces turned to
        // underscores, giving blocks and sub_levels; true makes it an allow list.
        ViewRaycast.Filter blocksOnly = ViewRaycast.Filter.fromValue(com.solraro.gadgetsandgizmos.lib.graph.GraphValue.string(" Blocks , Sub Levels"), true);
        assertEquals(Set.of("blocks", "sub_levels"), blocksOnly.entries());
        assertTrue(blocksOnly.accepts(stone, null));
        ViewRaycast.Filter onlySubLevels = new ViewRaycast.Filter(Set.of("sub_levels"), true);
        // A block outside any sub-level (null body) is rejected by an allow list of only
        // sub_levels, and accepted once it has a body.
        assertFalse(onlySubLevels.accepts(stone, null));
        assertTrue(onlySubLevels.accepts(stone, body));
        ViewRaycast.Filter noSubLevels = new ViewRaycast.Filter(Set.of("sub_levels"), false);
        assertTrue(noSubLevels.accepts(stone, null));
        assertFalse(noSubLevels.accepts(stone, body));
        // Without a physics integration no sub-level is a bearing.
        assertTrue(new ViewRaycast.Filter(Set.of("bearings"), false).accepts(level, stone, body));
        ServerPlayer player = player("seen");
        assertFalse(new ViewRaycast.Filter(Set.of("players"), false).accepts(player, null));
        // Listing hostile_mobs does not block a player, and an empty block list accepts anything.
        assertTrue(new ViewRaycast.Filter(Set.of("hostile_mobs"), false).accepts(player, null));
        assertTrue(new ViewRaycast.Filter(Set.of(), false).accepts(player, body));
        // In the map form, keys set to true or 1 are kept and keys set to false are dropped.
        assertEquals(Set.of("players", "blocks"),
                ViewRaycast.Filter.fromValue(com.solraro.gadgetsandgizmos.lib.graph.GraphValue.map(
                        java.util.Map.of("players", true, "blocks", 1, "hostile_mobs", false)), true).entries());
    }

    @Test
    void raysStopAtTheFirstBlockAndMissPastTheirLength() {
        // The identity rotation looks along -Z from the centre of the camera's block, and 70 is
        // the full cone angle.
        ViewPose pose = new ViewPose(new Vec3(0.5, 64.5, 0.5), new Quaterniond(), 70.0);
        ViewRaycast.Filter all = new ViewRaycast.Filter(Set.of(), false);
        level.setBlock(new BlockPos(0, 64, -3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(0, 64, -6), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The camera's own block is passed through when it is the excluded reference.
        ViewRaycast.Result hit = ViewRaycast.trace(level, pose, 32.0, all, ref, 0, 1, null);
        assertEquals("block", hit.kind());
        assertEquals(new BlockPos(0, 64, -3), hit.localBlockPos());
        // From z 0.5 to the south face of the block at z -3, which lies at z -2, is 2.5.
        assertEquals(2.5, hit.distance(), 1.0E-6);
        assertEquals("south", hit.face());
        // Filtered out, the first block lets the ray through to nothing: blocks are refused outright.
        ViewRaycast.Result blocked = ViewRaycast.trace(level, pose, 32.0, new ViewRaycast.Filter(Set.of("blocks"), false), ref, 0, 1, null);
        assertFalse(blocked.hit());
        // With blocks on the block list the ray passes both stones and misses, reporting its full
        // length of 32.
        assertEquals(32.0, blocked.distance(), 1.0E-9);
        // Too short a ray misses, as does any ray without a level.
        assertFalse(ViewRaycast.trace(level, pose, 2.0, all, ref, 0, 1, null).hit());
        assertFalse(ViewRaycast.trace(null, pose, 32.0, all, ref, 0, 1, null).hit());
        // Tracing from a point toward itself gives distance 0.
        assertEquals(0.0, ViewRaycast.traceToward(level, pose.position(), pose.position(), 8.0, all, ref).distance(), 1.0E-9);
        // Turned half a turn about Y the ray looks along +Z, where nothing is placed, so the 1.0E9
        // length is cut to MAX_LENGTH.
        assertEquals(ViewRaycast.MAX_LENGTH, ViewRaycast.trace(level, new ViewPose(pose.position(), new Quaterniond().rotateY(Math.PI), 70.0),
                1.0E9, all, ref, 0, 1, null).distance(), 1.0E-9);
        // The last of several rays lies on the edge of the view cone.
        Vec3 edge = ViewRaycast.sampleDirection(pose, 4, 5);
        // Half the 70-degree cone is 35 degrees, so the sample at index 4 of 5 lies at tan 35° off
        // the axis.
        assertEquals(Math.tan(Math.toRadians(35.0)), Math.hypot(edge.x, edge.y) / -edge.z, 1.0E-9);
    }

    @Test
    void captureBudgetKeepsCapturesToItsShareOfTime() {
        // A share of 0.05 makes the wait after a capture twenty times its cost, with the cost
        // capped at the 4 ms maximum.
        ViewCaptureBudget budget = new ViewCaptureBudget(4.0, 0.05);
        assertTrue(budget.ready(0L));
        // Finished at 1 ms after costing 2 ms, the next capture must wait 2 / 0.05 = 40 ms, so it
        // is ready at 41 ms.
        budget.completed(1_000_000L, 2_000_000L);
        assertFalse(budget.ready(40_999_999L));
        assertTrue(budget.ready(41_000_000L));
        // A stall is charged at most maxMillis; a smaller later charge never shortens the wait.
        budget.completed(50_000_000L, 1_000_000_000L);
        budget.completed(50_000_000L, 1L);
        assertFalse(budget.ready(129_999_999L));
        assertTrue(budget.ready(130_000_000L));
        // Reset drops any pending wait, so the budget is ready again even at time 0.
        budget.reset();
        assertTrue(budget.ready(0L));
        // A share of 0 is refused when the budget is built.
        assertThrows(IllegalArgumentException.class, () -> new ViewCaptureBudget(4.0, 0.0));
    }
}
