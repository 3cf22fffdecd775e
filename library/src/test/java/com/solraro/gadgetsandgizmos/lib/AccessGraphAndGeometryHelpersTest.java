/*
 * Joins the library once on the dedicated-server dist, then drives its helpers directly. The
 * access test registers a provider that allows only x below 100 and can be made to throw. It uses
 * an operator whose permission level can be changed, and checks that the bypass overrides refusals
 * until a logout, a server stop or a lost level clears it. The other tests trace worked inputs
 * through the graph collection, attachment frame, zipline spline, interaction context and
 * sequenced shaft helpers.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.access.ProtectionBypass;
import com.solraro.gadgetsandgizmos.lib.access.WorldAccessPolicy;
import com.solraro.gadgetsandgizmos.lib.graph.GraphCollectionOperations;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.interaction.InteractionContext;
import com.solraro.gadgetsandgizmos.lib.interaction.InteractionOrigin;
import com.solraro.gadgetsandgizmos.lib.kinetics.SequencedShaftAngle;
import com.solraro.gadgetsandgizmos.lib.physics.AttachmentFrames;
import com.solraro.gadgetsandgizmos.lib.zipline.ZiplineHandoffSpline;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The operator protection bypass as the entry joins it, and the graph, interaction, kinetic, attachment and zipline helpers. */
class AccessGraphAndGeometryHelpersTest {
    /**
     * A server player whose permission level is a plain field, so a test can drop it from 2 to 1
     * in the middle of a run.
     */
    private static final class Operator extends ServerPlayer {
        int level = 2;

        Operator(ServerLevel world, String name) {
            super(world, name);
        }

        @Override
        protected int getPermissionLevel() {
            return level;
        }
    }

    @BeforeAll
    static void join() throws Exception {
        // Runs once for the class; the bypass test's posts to NeoForge.EVENT_BUS expect the
        // library's listeners to be in place after this join.
        Host.join(Dist.DEDICATED_SERVER);
    }

    @Test
    void theBypassLetsAnOperatorPastRefusingProvidersUntilLogoutOrStop() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        // A one-element array, because the anonymous provider can only capture effectively final
        // locals but the test must flip the flag.
        boolean[] failing = {false};
        WorldAccessPolicy.register(new WorldAccessPolicy.Provider() {
            public boolean canAccess(ServerPlayer player, ServerLevel world, UUID subLevelId, BlockPos pos) {
                if (failing[0]) throw new IllegalStateException("claims unavailable");
                // With this rule BlockPos.ZERO is allowed and the claimed position at x 200 is
                // refused.
                return pos.getX() < 100;
            }

            public boolean unclaimed(ServerLevel world, UUID subLevelId, BlockPos pos) {
                return true;
            }
        });
        Operator op = new Operator(level, "op");
        // The operator is put in the server's player list before the bypass is checked by server
        // and UUID.
        server.getPlayerList().getPlayers().add(op);
        BlockPos claimed = new BlockPos(200, 64, 0);
        assertTrue(WorldAccessPolicy.canAccess(op, level, null, BlockPos.ZERO));
        assertFalse(WorldAccessPolicy.canAccess(op, level, null, claimed));
        failing[0] = true;
        // A provider that throws denies access, even at a position it would otherwise allow.
        assertFalse(WorldAccessPolicy.canAccess(op, level, null, BlockPos.ZERO));
        failing[0] = false;

        // Enabling succeeds here because the operator's level is still 2.
        assertTrue(ProtectionBypass.setEnabled(op, true));
        assertTrue(WorldAccessPolicy.canAccess(op, level, null, claimed));
        assertTrue(ProtectionBypass.isEnabled(server, op.getUUID()));
        // The library's logout listener drops it.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(op));
        assertFalse(WorldAccessPolicy.canAccess(op, level, null, claimed));

        // So does its server-stopped listener, and losing the operator level.
        ProtectionBypass.setEnabled(op, true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertFalse(ProtectionBypass.isEnabled(op));
        ProtectionBypass.setEnabled(op, true);
        op.level = 1;
        assertFalse(ProtectionBypass.isEnabled(op));
        // Once the level is 1, the bypass reads as off and cannot be turned back on.
        assertFalse(ProtectionBypass.setEnabled(op, true));
        // A sub-level the level does not hold is refused outright.
        assertFalse(WorldAccessPolicy.canAccessLocal(op, level, UUID.randomUUID(), BlockPos.ZERO));
    }

    @Test
    void graphCollectionsPushPopAndSearchListsAndMaps() {
        // Pushing onto a list appends to it; pushing onto a number, as below, gives a new
        // one-element list.
        GraphValue list = GraphCollectionOperations.push(GraphValue.list(List.of("a", "b")), GraphValue.string("c"), null);
        assertEquals(List.of("a", "b", "c"), list.entries().stream().map(GraphValue::asString).toList());
        assertEquals(List.of("x"), GraphCollectionOperations.push(GraphValue.number(4), GraphValue.string("x"), null)
                .entries().stream().map(GraphValue::asString).toList());
        // For a map the third argument is the key, and the stored number reads back as 2.0.
        GraphValue map = GraphCollectionOperations.push(GraphValue.map(Map.of("k", 1)), GraphValue.number(2), "j");
        assertEquals(2.0, map.member("j").asNumber());

        // Index 1.9 removes entry 1, "b", so the index is truncated; rounding would have removed
        // "c".
        GraphCollectionOperations.Pop popped = GraphCollectionOperations.pop(list, 1.9);
        assertTrue(popped.removed());
        assertEquals("b", popped.value().asString());
        assertEquals(List.of("a", "c"), popped.result().entries().stream().map(GraphValue::asString).toList());
        // Index 3 is past the last of the three entries, and NaN is no index at all, so neither
        // removes anything.
        assertFalse(GraphCollectionOperations.pop(list, 3).removed());
        assertFalse(GraphCollectionOperations.pop(list, Double.NaN).removed());
        // The map is searched by value, and the 2 stored under "j" is reported at 1.
        assertEquals(1, GraphCollectionOperations.indexOf(map, GraphValue.number(2)));
        // Containment on a string is not a substring test: "a" is not found in "abc".
        assertFalse(GraphCollectionOperations.contains(GraphValue.string("abc"), GraphValue.string("a")));
    }

    @Test
    void attachmentFramesAndZiplineHandoffsFollowTheirGeometry() {
        // Turning a block that faces up with its tangent along X to face north with the tangent along X
        // carries up onto north.
        Vector3d up = new Vector3d(0, 1, 0);
        // The transform is applied to up in place; north is -Z, so (0,1,0) should land on
        // (0,0,-1).
        AttachmentFrames.alignAxes(Direction.UP, Direction.Axis.X, Direction.NORTH, Direction.Axis.X).transform(up);
        assertEquals(0.0, up.distance(0, 0, -1), 1.0E-9);
        // The tangent axis Y here is the axis UP lies on, and alignAxes rejects that pair.
        assertThrows(IllegalArgumentException.class, () -> AttachmentFrames.alignAxes(Direction.UP, Direction.Axis.Y, Direction.NORTH, Direction.Axis.X));

        // A straight run from 0 to 4 along X with both end tangents along +X.
        ZiplineHandoffSpline spline = new ZiplineHandoffSpline(Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(4, 0, 0), new Vec3(1, 0, 0));
        // Sample parameters are clamped: -1 gives the start and 2 gives the end.
        assertEquals(Vec3.ZERO, spline.sample(-1));
        assertEquals(new Vec3(4, 0, 0), spline.sample(2));
        assertEquals(4.0, spline.length(), 1.0E-4);
        assertEquals(1.0, spline.tangent(0.5).x, 1.0E-9);
        // A spline with every point and tangent at zero reports a length of 0.05 rather than zero.
        assertEquals(0.05f, new ZiplineHandoffSpline(Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO).length());
    }

    @Test
    void interactionOriginsAreScopedPerThreadAndPerOutput() {
        // Two distinct anonymous origins, compared by identity in the final list.
        InteractionOrigin click = new InteractionOrigin() { };
        InteractionOrigin script = new InteractionOrigin() { };
        List<InteractionOrigin> seen = new java.util.ArrayList<>();
        // Expected trace: click inside run; script for the "door" output; click again for "lamp",
        // which has no mapping; null inside run(null); click once the throwing run has unwound;
        // null after the outer run.
        InteractionContext.run(click, () -> {
            seen.add(InteractionContext.current());
            InteractionContext.runOutputs(java.util.Collections.singletonMap("door", script), () -> {
                InteractionContext.runOutput("door", () -> seen.add(InteractionContext.current()));
                InteractionContext.runOutput("lamp", () -> seen.add(InteractionContext.current()));
            });
            assertThrows(IllegalStateException.class, () -> InteractionContext.run(null, () -> {
                seen.add(InteractionContext.current());
                throw new IllegalStateException();
            }));
            seen.add(InteractionContext.current());
        });
        assertEquals(java.util.Arrays.asList(click, script, click, null, click), seen);
        assertEquals(null, InteractionContext.current());
    }

    @Test
    void aSequencedShaftTurnsNoFurtherThanItsInstructionAllows() {
        SequencedShaftAngle angle = new SequencedShaftAngle();
        // The instruction allows 10 degrees of travel in all.
        angle.start(10.0);
        // An advance of 32 turns 9.6 degrees, leaving 0.4.
        angle.advance(32f);
        assertEquals(9.6, angle.angleDegrees(), 1.0E-6);
        // Reversing has only the remaining 0.4 degrees to spend, so the angle goes back to 9.2 and
        // nothing remains.
        angle.advance(-32f);
        assertEquals(9.2, angle.angleDegrees(), 1.0E-6);
        assertEquals(0.0, angle.remainingDegrees(), 1.0E-9);
        angle.advance(32f);
        assertEquals(9.2, angle.angleDegrees(), 1.0E-6);
        // Invalid starts and restores throw without touching the state, so the angle is still 9.2
        // afterwards.
        assertThrows(IllegalArgumentException.class, () -> angle.start(-1));
        assertThrows(IllegalArgumentException.class, () -> angle.restore(Double.NaN, 0));
        assertThrows(IllegalArgumentException.class, () -> angle.restore(5, Double.NaN));
        assertEquals(9.2, angle.angleDegrees(), 1.0E-6);
    }
}
