/*
 * Checks that explosions push airship sub-levels by the blast impulse model. It boots the mod on
 * its own mod bus, loads its configs and places a fresh 4 x 2 x 3 craft of mass 100 before each
 * test. Two tests post detonation events on the game bus and read the craft's velocity. The other
 * three call the model directly with local coordinates. The config switch is shared state: one
 * test turns it off, so the per-test setup turns it back on.
 */
package com.nordalix.aeronauticsblastphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordalix.aeronauticsblastphysics.config.BlastPhysicsConfig;
import com.nordalix.aeronauticsblastphysics.physics.BlastImpulseModel;
import com.nordalix.aeronauticsblastphysics.physics.BlastImpulseModel.LocalBounds;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlastPhysicsTest {
    private static ServerLevel level;
    private ServerSubLevel craft;

    @BeforeAll
    static void startMod() {
        // The bus accepts only mod-bus events, so the mod's lifecycle and config events can be
        // posted to it.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(AeronauticsBlastPhysics.MOD_ID, modBus);
        new AeronauticsBlastPhysics(modBus, container);
        // Each spec is loaded and its Loading event fired, so config values can be read before any
        // test runs.
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().load();
            modBus.post(new ModConfigEvent.Loading(config));
        }
        level = new MinecraftServer().overworld();
    }

    @BeforeEach
    void placeCraft() {
        // A test that turns the switch off would otherwise leave later tests with no push.
        BlastPhysicsConfig.ENABLED.set(true);
        // A 4 x 2 x 3 block craft whose plot origin stands at (100, 64, 0), turned 90 degrees about Y.
        Pose3d pose = new Pose3d(new Vector3d(100, 64, 0), new Quaterniond().rotateY(Math.PI / 2), new Vector3d());
        craft = SubLevelContainer.getContainer(level).allocateNewSubLevel(pose);
        // With max corner (3, 1, 2) the craft covers block cells 0..3, 0..1 and 0..2.
        craft.getPlot().setBoundingBox(new BoundingBox3i(0, 0, 0, 3, 1, 2));
        // The centre of mass is placed at the middle of the 4 x 2 x 3 volume.
        craft.getMassTracker().set(100.0, new Vector3d(2, 1, 1.5));
    }

    private void detonate(double x, double y, double z, float radius) {
        // The event carries no affected blocks; only the explosion's centre and radius matter
        // here.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, new Explosion(level, null, x, y, z, radius), List.of()));
    }

    @Test
    void anExplosionOnTheGameBusPushesTheCraftByTheModelsImpulse() {
        Vector3d world = new Vector3d(98, 65, 0);
        detonate(world.x, world.y, world.z, 4.0f);

        // The model works in the craft's frame, so the world point is brought into plot
        // coordinates first.
        Vector3d local = craft.logicalPose().transformPositionInverse(world, new Vector3d());
        // The plot box's max corner plus one on each axis gives the exclusive bounds the model
        // takes.
        BlastImpulseModel.BlastImpulse expected = BlastImpulseModel.calculate(local, new LocalBounds(0, 0, 0, 4, 2, 3),
            new Vector3d(2, 1, 1.5), 100.0, 4.0, 2.0, 2.0, 4096.0, 40.0);
        assertNotNull(expected);
        // The impulse is turned back into world axes and divided by the mass of 100 to get the
        // velocity change.
        Vector3d velocity = craft.logicalPose().transformNormal(expected.impulse(), new Vector3d()).div(100.0);
        assertTrue(craft.linearVelocity().distance(velocity) < 1e-9, craft.linearVelocity() + " vs " + velocity);
        assertTrue(velocity.length() > 0.0);
    }

    @Test
    void nothingMovesWhenSwitchedOffOutOfReachOrWithoutPlotBounds() {
        BlastPhysicsConfig.ENABLED.set(false);
        detonate(98, 65, 0, 4.0f);
        assertEquals(0.0, craft.linearVelocity().length());

        BlastPhysicsConfig.ENABLED.set(true);
        detonate(150, 65, 0, 4.0f); // reach is 4 * 2 = 8 blocks
        assertEquals(0.0, craft.linearVelocity().length());

        // A craft whose plot has no bounds has no box to measure the blast against.
        craft.getPlot().setBoundingBox(null);
        detonate(98, 65, 0, 4.0f);
        assertEquals(0.0, craft.linearVelocity().length());
    }

    @Test
    void falloffAreaAndMassCapFollowTheModel() {
        LocalBounds box = new LocalBounds(0, 0, 0, 4, 2, 3);
        Vector3d com = new Vector3d(2, 1, 1.5);
        // 3 blocks from the -X face with reach 8: falloff 0.625, silhouette seen along X is 2 * 3 = 6.
        BlastImpulseModel.BlastImpulse hit = BlastImpulseModel.calculate(new Vector3d(-3, 1, 1.5), box, com, 1000.0, 4.0, 2.0, 2.0, 4096.0, 40.0);
        assertEquals(0.625, hit.falloff(), 1e-12);
        assertEquals(6.0, hit.effectiveArea(), 1e-12);
        // 2 * 4 * 6 * 0.625 = 30.
        assertEquals(2.0 * 4.0 * 6.0 * 0.625, hit.impulse().length(), 1e-9);
        assertEquals(hit.impulse().length(), hit.impulse().x, 1e-9); // straight along +X

        // A light craft is capped at mass * maximum velocity change.
        BlastImpulseModel.BlastImpulse capped = BlastImpulseModel.calculate(new Vector3d(-3, 1, 1.5), box, com, 0.5, 4.0, 2.0, 2.0, 4096.0, 40.0);
        // Uncapped, this would still be 30, but 0.5 * 40 = 20 is smaller, so the cap applies. At
        // mass 1000 the cap is 40000 and does not bind.
        assertEquals(0.5 * 40.0, capped.impulse().length(), 1e-9);

        // The area is capped by the maximum effective area.
        assertEquals(2.0, BlastImpulseModel.calculate(new Vector3d(-3, 1, 1.5), box, com, 1000.0, 4.0, 2.0, 2.0, 2.0, 40.0).effectiveArea(), 1e-12);
    }

    @Test
    void anExplosionInsideTheBoxPushesAwayFromTheCenterOfMass() {
        LocalBounds box = new LocalBounds(0, 0, 0, 4, 2, 3);
        // The point lies inside the box, one block on the -X side of the centre of mass, so the
        // push points toward +X.
        BlastImpulseModel.BlastImpulse inside = BlastImpulseModel.calculate(new Vector3d(1, 1, 1.5), box, new Vector3d(2, 1, 1.5), 1000.0, 4.0, 2.0, 2.0, 4096.0, 40.0);
        assertEquals(0.0, inside.distance());
        assertEquals(1.0, inside.falloff());
        assertTrue(inside.impulse().x > 0.0);
        // At the center of mass itself there is no direction, so no impulse.
        assertNull(BlastImpulseModel.calculate(new Vector3d(2, 1, 1.5), box, new Vector3d(2, 1, 1.5), 1000.0, 4.0, 2.0, 2.0, 4096.0, 40.0));
    }

    @Test
    void invalidInputAndTheExclusiveReachGiveNoImpulse() {
        LocalBounds box = new LocalBounds(0, 0, 0, 4, 2, 3);
        Vector3d com = new Vector3d(2, 1, 1.5);
        // The distance from x = -8 to the face at x = 0 is exactly the reach of 8, so the point is
        // just outside the blast.
        assertNull(BlastImpulseModel.calculate(new Vector3d(-8, 1, 1.5), box, com, 1000.0, 4.0, 2.0, 2.0, 4096.0, 40.0));
        // A box with zero width on X has no volume.
        assertNull(BlastImpulseModel.calculate(new Vector3d(-3, 1, 1.5), new LocalBounds(0, 0, 0, 0, 2, 3), com, 1000.0, 4.0, 2.0, 2.0, 4096.0, 40.0));
        assertNull(BlastImpulseModel.calculate(new Vector3d(Double.NaN, 1, 1.5), box, com, 1000.0, 4.0, 2.0, 2.0, 4096.0, 40.0));
        assertNull(BlastImpulseModel.calculate(new Vector3d(-3, 1, 1.5), box, com, 0.0, 4.0, 2.0, 2.0, 4096.0, 40.0));
        // The product of these two values overflows to infinity, which gives no impulse.
        assertNull(BlastImpulseModel.calculate(new Vector3d(-3, 1, 1.5), box, com, 1000.0, Double.MAX_VALUE, Double.MAX_VALUE, 2.0, 4096.0, 40.0));
        // A maximum velocity change of zero gives no impulse.
        assertNull(BlastImpulseModel.calculate(new Vector3d(-3, 1, 1.5), box, com, 1000.0, 4.0, 2.0, 2.0, 4096.0, 0.0));
    }
}
