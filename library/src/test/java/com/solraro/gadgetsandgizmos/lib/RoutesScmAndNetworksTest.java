/*
 * Exercises several library pieces by calling them directly and asserting on the results: the
 * cached energy network and the game events that drop it, waypoint splines and spline traversal,
 * path network edits, fleet traffic priority, swept waypoint progress, overlap and ray clipping,
 * ship attitude and adaptive authority, the control mode registry, and bundled head stacks with
 * the disassembly rotation override. Each test builds its own inputs. Tests share only the static
 * STONE_CABLES rule and the library's own static registries, such as the control mode registry
 * that the walker mode is added to.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.geometry.RayBounds;
import com.solraro.gadgetsandgizmos.lib.item.BundledSupporterHeadStack;
import com.solraro.gadgetsandgizmos.lib.navigation.DockingApproachLanes;
import com.solraro.gadgetsandgizmos.lib.navigation.RouteTrafficPriority;
import com.solraro.gadgetsandgizmos.lib.navigation.SablePathfinder;
import com.solraro.gadgetsandgizmos.lib.navigation.SplinePathNetwork;
import com.solraro.gadgetsandgizmos.lib.navigation.SplineRouteTraversal;
import com.solraro.gadgetsandgizmos.lib.navigation.WaypointSpline;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelAssemblyApi;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelParticleOcclusion;
import com.solraro.gadgetsandgizmos.lib.power.EnergyNetwork;
import com.solraro.gadgetsandgizmos.lib.scm.ScmAdaptiveStateModel;
import com.solraro.gadgetsandgizmos.lib.scm.ScmAttitude;
import com.solraro.gadgetsandgizmos.lib.scm.ScmControlMode;
import com.solraro.gadgetsandgizmos.lib.scm.ScmControlModeRegistry;
import com.solraro.gadgetsandgizmos.lib.scm.ScmOrientation;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPilotControl;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPilotNavigationMode;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

/** Route splines and traffic, ship control models, energy network events. */
class RoutesScmAndNetworksTest {
    /**
     * Connection rule for the energy test: a block conducts only if it is stone, and a conductor
     * connects on every face, so the single stone block placed by the test forms a network by
     * itself.
     */
    private static final EnergyNetwork.Connections STONE_CABLES = new EnergyNetwork.Connections() {
        @Override
        public boolean conductor(BlockState state) {
            return state.is(Blocks.STONE);
        }

        @Override
        public boolean connected(BlockState state, Direction side) {
            return true;
        }
    };

    @Test
    void energyNetworkEventsDropTheCachedNetworksAsTheStartBindsThem() throws Exception {
        Host.join(Dist.DEDICATED_SERVER);
        ServerLevel level = Host.join(Dist.DEDICATED_SERVER).startServer().overworld();
        BlockPos cable = new BlockPos(40, 64, 40);
        level.setBlock(cable, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Two lookups with no event between them return the same instance, which shows the network
        // is cached for the level and position.
        EnergyNetwork first = EnergyNetwork.get(level, cable, STONE_CABLES);
        assertSame(first, EnergyNetwork.get(level, cable, STONE_CABLES));
        // A neighbour change next to the cable makes the next lookup rebuild it.
        NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(level, cable.above(), Blocks.AIR.defaultBlockState()));
        EnergyNetwork second = EnergyNetwork.get(level, cable, STONE_CABLES);
        // A new instance after the neighbour event shows the cached network was discarded, not
        // patched in place.
        assertNotSame(first, second);
        // A chunk load drops every network of the level.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(new LevelChunk(level, new ChunkPos(9, 9)), false));
        // The cable at x=40, z=40 lies in chunk (2, 2), yet loading chunk (9, 9) still replaces
        // its network, so the drop covers the whole level and not just the loaded chunk.
        assertNotSame(second, EnergyNetwork.get(level, cable, STONE_CABLES));
    }

    @Test
    void aWaypointSplinePassesThroughItsPointsAndMeasuresByArcLength() {
        WaypointSpline straight = WaypointSpline.of(List.of(Vec3.ZERO, Vec3.ZERO, new Vec3(10, 0, 0)));
        // The repeated point is dropped, so one segment runs from the first to the last waypoint.
        assertEquals(2, straight.waypoints().size());
        // On a single straight segment, arc length equals the x offset: the length is 10 and the
        // point 4 along the route has x=4.
        assertEquals(10.0, straight.length(), 1e-6);
        assertEquals(4.0, straight.pointAtDistance(4).position().x, 1e-3);
        // A distance past the end (50 on a route of length 10) clamps to the last waypoint instead
        // of extrapolating.
        assertEquals(10.0, straight.pointAtDistance(50).position().x, 1e-9);
        // The nearest route point to (3, 2, 0) is (3, 0, 0), so the projection lies 2 from the
        // query (the y offset) and 3 along the route.
        WaypointSpline.Projection projection = straight.project(new Vec3(3, 2, 0));
        assertTrue(projection.found());
        assertEquals(2.0, projection.distance(), 1e-3);
        assertEquals(3.0, projection.distanceAlongRoute(), 1e-2);
        // Projection on a segment never goes back before the given fraction.
        assertEquals(0.5, straight.projectSegment(new Vec3(1, 0, 0), 0, 0.5).fraction(), 1e-6);
        // Sampling every 1.0 over length 10 gives 11 points (0 through 10); the second argument
        // limits the count, so a limit of 3 yields 3 points.
        assertEquals(11, straight.sample(1.0, 100).size());
        assertEquals(3, straight.sample(1.0, 3).size());

        WaypointSpline bend = WaypointSpline.of(List.of(Vec3.ZERO, new Vec3(10, 0, 0), new Vec3(10, 0, 10)));
        assertEquals(new Vec3(10, 0, 0), bend.segments().get(0).end());
        // Consecutive segments share the corner waypoint, so the curve stays continuous through
        // it.
        assertEquals(bend.segments().get(0).end(), bend.segments().get(1).start());
        // The curve through the corner is never shorter than the two legs.
        assertTrue(bend.length() >= 20.0 && bend.length() < 24.0);
        // A single point makes no segment and gives an empty spline, and projecting onto an empty
        // spline reports not found instead of throwing.
        assertTrue(WaypointSpline.of(List.of(Vec3.ZERO)).isEmpty());
        assertFalse(WaypointSpline.of(List.of()).project(Vec3.ZERO).found());
    }

    @Test
    void aTraversalCapturesAtTheEntryAndTracksAheadAlongTheSpline() {
        SplineRouteTraversal route = new SplineRouteTraversal(
                WaypointSpline.of(List.of(Vec3.ZERO, new Vec3(20, 0, 0), new Vec3(40, 0, 0))), true);
        // A position 30 off the route beside its entry is not captured: update returns not found
        // and the traversal stays uncaptured.
        assertFalse(route.update(new Vec3(0, 0, 30), 2.0, 5.0).found());
        assertFalse(route.captured());
        // At x=1 next to the entry the traversal captures, and its target lies ahead: x of about 6
        // is the position's 1 plus the 5.0 passed as the last argument.
        WaypointSpline.TrackingTarget target = route.update(new Vec3(1, 0, 0), 2.0, 5.0);
        assertTrue(route.captured());
        assertTrue(target.found());
        assertEquals(6.0, target.position().x, 0.2);
        // Near the end of the first leg the traversal moves on to the second one.
        route.update(new Vec3(19.9, 0, 0), 2.0, 5.0);
        assertEquals(1, route.segment());
        // A spline of one point has no segment to traverse, so construction is refused.
        assertThrows(IllegalArgumentException.class, () -> new SplineRouteTraversal(WaypointSpline.of(List.of(Vec3.ZERO)), false));
    }

    @Test
    void laneAndNetworkEditsNearAnExistingNodeKeepAValidNetwork() {
        // Three controls, (0,0,0), (10,0,0) and (10,0,10), joined into one linear path.
        SplinePathNetwork network = SplinePathNetwork.linear(List.of(Vec3.ZERO, new Vec3(10, 0, 0), new Vec3(10, 0, 10)));
        // A branch placed just beside the control it starts from stays a branch of its own.
        SplinePathNetwork branched = network.branch(new UUID(0, 2), new Vec3(10.15, 0, 0.05), SplinePathNetwork.Role.EXIT);
        // The branch adds a second path whose last node sits exactly at the requested position,
        // even though the control at (10, 0, 0) is only about 0.16 away.
        assertEquals(2, branched.paths().size());
        assertEquals(new Vec3(10.15, 0, 0.05), branched.node(branched.paths().getLast().nodes().getLast()).position());
        // A saved lane layout with no approach axes to bind to is kept.
        assertEquals(network, DockingApproachLanes.prepare(network, List.of(), new Vec3(0, 1, 0)));
        // The overload with the extra true flag also keeps the layout unchanged when the axis list
        // is empty.
        assertEquals(network, DockingApproachLanes.prepare(network, List.of(), new Vec3(0, 1, 0), true));
    }

    @Test
    void trafficPriorityMakesTheVehicleFurtherFromTheConflictYield() {
        // The routes of near (from x=-4 toward +x) and far (from z=-12 toward +z) both cross the
        // origin, 4 and 12 blocks from their starts. Away runs hundreds of blocks off, so it meets
        // neither.
        UUID near = new UUID(0, 1), far = new UUID(0, 2), away = new UUID(0, 3);
        var a = participant(near, new Vec3(-4, 64, 0), List.of(new Vec3(20, 64, 0)));
        var b = participant(far, new Vec3(0, 64, -12), List.of(new Vec3(0, 64, 20)));
        var c = participant(away, new Vec3(500, 64, 500), List.of(new Vec3(520, 64, 500)));
        Map<UUID, RouteTrafficPriority.Decision> decisions = RouteTrafficPriority.resolveFleet(List.of(a, b, c),
                RouteTrafficPriority.Settings.DEFAULT);
        // Every participant gets a decision, including one with no conflict.
        assertEquals(3, decisions.size());
        assertTrue(decisions.get(near).conflict() && decisions.get(far).conflict());
        // Near reaches the crossing first and keeps going, while far yields and names near as the
        // vehicle it waits for.
        assertFalse(decisions.get(near).yield());
        assertTrue(decisions.get(far).yield());
        assertEquals(near, decisions.get(far).otherVehicleId());
        assertEquals(RouteTrafficPriority.Encounter.CROSSING, decisions.get(far).encounter());
        assertFalse(decisions.get(away).conflict());
        // Arrivals a minute apart never meet.
        var slow = new RouteTrafficPriority.Participant(far, new Vec3(0, 64, -12), Vec3.ZERO, List.of(new Vec3(0, 64, 20)),
                SablePathfinder.RouteMode.AIR, 1, 1, 0.1, List.of());
        // The slow copy differs from far's helper-built participant only in the speed-like
        // argument (0.1 against 4), and is checked with explicit settings instead of DEFAULT.
        assertFalse(RouteTrafficPriority.resolveFleet(List.of(a, slow), new RouteTrafficPriority.Settings(64, 2, 6)).get(far).conflict());
        // Swapping the pair flips the answer, so two vehicles meeting each other always take
        // opposite passes.
        assertTrue(RouteTrafficPriority.prefersUpperPass(near, far) != RouteTrafficPriority.prefersUpperPass(far, near));
        // A one-point route near the origin has zero cost against a participant hundreds of blocks
        // away.
        assertEquals(0.0, RouteTrafficPriority.routeOccupancyCost(List.of(new Vec3(0, 64, 0)), List.of(c), 1), 0);
        // A route from the origin toward z=-20 runs along b's start at z=-12, so its cost is
        // positive.
        assertTrue(RouteTrafficPriority.routeOccupancyCost(List.of(new Vec3(0, 64, 0), new Vec3(0, 64, -20)), List.of(b), 1) > 0);
    }

    /**
     * Builds an air-mode participant with zero velocity and fixed remaining values, so
     * participants differ only in id, position and route.
     */
    private static RouteTrafficPriority.Participant participant(UUID id, Vec3 position, List<Vec3> route) {
        return new RouteTrafficPriority.Participant(id, position, Vec3.ZERO, route, SablePathfinder.RouteMode.AIR, 1, 1, 4, List.of());
    }

    @Test
    void waypointsAndOverlapsCountWhatTheStepSweptThrough() {
        // A fast step from x=-10 to x=10 passes the waypoint at the origin between two samples.
        assertEquals(1, SablePathfinder.advanceWaypointProgress(List.of(Vec3.ZERO, new Vec3(50, 0, 0)), 0,
                new Vec3(-10, 0, 0), new Vec3(10, 0, 0), 0.5).nextWaypointIndex());
        // A waypoint 5 above the step's line is not passed, so the index stays at 0.
        assertEquals(0, SablePathfinder.advanceWaypointProgress(List.of(new Vec3(0, 5, 0)), 0,
                new Vec3(-10, 0, 0), new Vec3(10, 0, 0), 0.5).nextWaypointIndex());

        // The box overlaps the hull for x from 1 to 2, and whether it may depart depends on the
        // direction and amount given. A box that does not touch the hull at all is always allowed.
        List<AABB> hull = List.of(new AABB(0, 0, 0, 2, 2, 2));
        AABB box = new AABB(1, 0, 0, 3, 2, 2);
        assertTrue(SubLevelParticleOcclusion.allowsOverlapDeparture(hull, box, new Vec3(-1, 0, 0), 3));
        assertFalse(SubLevelParticleOcclusion.allowsOverlapDeparture(hull, box, new Vec3(1, 0, 0), 1));
        assertTrue(SubLevelParticleOcclusion.allowsOverlapDeparture(hull, new AABB(10, 10, 10, 11, 11, 11), new Vec3(1, 0, 0), 3));

        // The line from x=-2 to x=6 at y=z=1 enters the 0..4 box at x=0 and leaves at x=4, and the
        // clipped segment holds exactly those two points.
        RayBounds.Segment inside = RayBounds.clip(new AABB(0, 0, 0, 4, 4, 4), new Vec3(-2, 1, 1), new Vec3(6, 1, 1));
        assertEquals(new Vec3(0, 1, 1), inside.from());
        assertEquals(new Vec3(4, 1, 1), inside.to());
        // At y=9 the line misses the box, so clip returns null instead of an empty segment.
        assertNull(RayBounds.clip(new AABB(0, 0, 0, 4, 4, 4), new Vec3(-2, 9, 1), new Vec3(6, 9, 1)));
    }

    @Test
    void attitudesReadBackTheAnglesARotationWasBuiltFrom() {
        // The rotation is built from a Y turn of -30, an X turn of 20 and a Z turn of -10 degrees,
        // and is measured with no mount faces. Pitch reads back as 20, while yaw and roll read
        // with the opposite sign, as 30 and 10.
        Quaterniond rotation = new Quaterniond().rotateY(Math.toRadians(-30)).rotateX(Math.toRadians(20)).rotateZ(Math.toRadians(-10));
        ScmAttitude attitude = ScmAttitude.measure(rotation, ScmOrientation.fromMount(null, null));
        assertEquals(20, attitude.pitch(), 1e-6);
        assertEquals(30, attitude.yaw(), 1e-6);
        assertEquals(10, attitude.roll(), 1e-6);
        // A mount facing east reads a quarter turn of yaw (north toward east) on an unturned body.
        assertEquals(90, ScmAttitude.measure(new Quaterniond(), ScmOrientation.fromMount(Direction.EAST, Direction.UP)).yaw(), 1e-6);
        // With the east-facing mount, the vector (0, 0, -1) maps to a body vector with x=1.
        Vec3 forward = ScmOrientation.fromMount(Direction.EAST, Direction.UP).toBody(new Vec3(0, 0, -1));
        assertEquals(1, forward.x, 1e-9);
    }

    @Test
    void theAdaptiveModelLimitsFeedbackToWhatItLearnedTheCraftCanDo() {
        ScmAdaptiveStateModel model = new ScmAdaptiveStateModel();
        // A fresh model has observed nothing, so it is unavailable and gives zero authority.
        assertFalse(model.available());
        assertEquals(0, model.authority(new Vec3(1, 0, 0), false, true), 0);
        // The two observations record a positive authority of 4 and a negative authority of 2 on
        // the first axis, which is x in the later direction vectors.
        model.observe(false, 0, true, 4);
        model.observe(false, 0, false, 2);
        assertTrue(model.available());
        assertEquals(4, model.authority(new Vec3(1, 0, 0), false, true), 1e-9);
        // Braking along +x needs the negative authority.
        assertEquals(2, model.authority(new Vec3(1, 0, 0), false, false), 1e-9);
        // An axis never observed has no authority, so a direction needing it gets none.
        assertEquals(0, model.authority(new Vec3(1, 1, 0), false, true), 0);
        // With 100 and 0 as the last two arguments the feedback is the full positive authority, 4.
        // With 0.01 and 10 it is the full negative authority, -2.
        double push = model.feedback(new Vec3(1, 0, 0), false, 100, 0).acceleration();
        assertEquals(4, push, 1e-9);
        double brake = model.feedback(new Vec3(1, 0, 0), false, 0.01, 10).acceleration();
        assertEquals(-2, brake, 1e-9);
    }

    @Test
    void controlModesResolveByTheirSerializedIdWithAirshipAsTheFallback() {
        // An unknown serialized id resolves to the airship mode instead of null.
        assertSame(ScmControlModeRegistry.AIRSHIP, ScmControlModeRegistry.resolve("no_such_mode"));
        // The mode is registered by a namespaced id, but it resolves and is listed by its path
        // alone, test_walker.
        ScmPilotNavigationMode walker = new ScmPilotNavigationMode(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "test_walker"),
                "Walker", host -> true, host -> ScmPilotControl.Profile.GROUND);
        ScmControlModeRegistry.register(walker);
        assertSame(walker, ScmControlModeRegistry.resolve("test_walker"));
        assertTrue(ScmControlModeRegistry.serializedIds().contains("test_walker"));
        // A second registration of the same mode throws. The registry is static, so the walker
        // stays registered for the rest of the run.
        assertThrows(IllegalArgumentException.class, () -> ScmControlModeRegistry.register(walker));
        // The airship flies straight at the target and slows inside twice the remaining distance.
        ScmControlMode.ControlOutput output = ScmControlModeRegistry.AIRSHIP.navigate(new ScmControlMode.ControlInput(
                Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, new Vec3(0, 0, -1), new Vec3(0, 1, 0), new Vec3(0, 3, 0), Vec3.ZERO,
                10, 10, 1, false, false, 0));
        // The movement is the unit direction from the origin toward the target (0, 3, 0).
        assertEquals(new Vec3(0, 1, 0), output.movement());
        assertEquals(0.4, output.throttle(), 1e-9);
    }

    @Test
    void bundledHeadsAndDisassemblyRotationsAreReadFromWhatWasSet() {
        // The stack carries both the texture id and the creator mod id, while a plain player head
        // or an unrelated item reports null for both.
        ItemStack head = BundledSupporterHeadStack.of(ResourceLocation.fromNamespaceAndPath("somemod", "heads/alex"), "somemod");
        assertEquals(ResourceLocation.fromNamespaceAndPath("somemod", "heads/alex"), BundledSupporterHeadStack.texture(head));
        assertEquals("somemod", BundledSupporterHeadStack.creatorModId(head));
        assertNull(BundledSupporterHeadStack.texture(new ItemStack(Items.PLAYER_HEAD)));
        assertNull(BundledSupporterHeadStack.creatorModId(new ItemStack(Items.BUCKET)));

        // Outside disassembleWith the transform comes back as the same instance. Inside the
        // callback its rotation reads as the override, and once the callback returns the original
        // instance comes back again.
        var built = new SubLevelAssemblyHelper.AssemblyTransform(BlockPos.ZERO, new BlockPos(5, 0, 0), 0, Rotation.NONE, null);
        assertSame(built, SubLevelAssemblyApi.disassemblyTransform(built));
        SubLevelAssemblyApi.disassembleWith(Rotation.CLOCKWISE_90,
                () -> assertEquals(Rotation.CLOCKWISE_90, SubLevelAssemblyApi.disassemblyTransform(built).getRotation()));
        assertSame(built, SubLevelAssemblyApi.disassemblyTransform(built));
    }
}
