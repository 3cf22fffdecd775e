/*
 * Adapts a pilot station's generic drive commands to a Let It Walk walker that shares the
 * station's target sub-level. Each drive call re-resolves the walker and converts force, torque
 * and navigation from the station's frame to the walker's. It then picks a gear and per-axis speed
 * toggles, packs them with lean and turn into the walker's key bitmask, and hands vertical flight
 * to LetItWalkFlightControl under this adapter's own owner token. The last written tick and keys
 * are remembered so restore clears the walker's inputs only if nothing else has written since.
 */
package com.solraro.gadgetsandgizmos.lib.compat.letitwalk;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicsBodyApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.scm.ScmControlProbe;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPilotControl;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPilotHeightControl;
import com.solraro.gadgetsandgizmos.lib.scm.ScmPilotSpeedControl;
import com.solraro.gadgetsandgizmos.lib.scm.ScmSpeedLimit;
import com.solraro.gadgetsandgizmos.lib.scm.ScmTarget;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Drives a Let It Walk walker from a pilot station through its native controller keys, gear,
 * turn and lean inputs. Only the input state this adapter left active is restored.
 */
public final class LetItWalkPilotControl implements ScmPilotControl {
    private final BlockEntity station;
    private final ScmTarget target;
    /**
     * This is the walker last driven. Switching walkers or losing the walker runs restore for it
     * first.
     */
    private LetItWalkApi.Walker controlled;
    /**
     * Tick and key mask of this adapter's last input call, which restore compares against the
     * walker's own lastInputTime and input.
     */
    private long lastTick = Long.MIN_VALUE;
    private int lastKeys;
    /**
     * Forward and strafe speeds use separate controllers, so each axis is driven independently.
     */
    private final ScmPilotSpeedControl speedControl = new ScmPilotSpeedControl();
    private final ScmPilotSpeedControl strafeControl = new ScmPilotSpeedControl();
    /**
     * Identity token for flight requests, so release never clears another pilot's request on the
     * same walker.
     */
    private final Object flightOwner = new Object();

    public LetItWalkPilotControl(BlockEntity station, ScmTarget target) {
        this.station = station; this.target = target;
    }

    @Override public String adapterId() { return "let_it_walk_pilot"; }
    @Override public String displayName() { return "Let It Walk Native Controls"; }
    @Override public boolean suppressesFallbackProbes() { return true; }

    @Override
    public String controlGroupId() {
        LetItWalkApi.Walker current = core();
        // Without a walker, the group id falls back to one built from the target's stable block
        // id.
        return current == null ? "let_it_walk:" + target.blockStableId() : current.controlId();
    }

    @Override public double minControl() { return 0d; }
    @Override public double maxControl() { return 1d; }

    @Override
    public void apply(double value) {
        // Expose a single drive axis along the walker's forward direction.
        drive(localEffectDirection().scale(value), Vec3.ZERO);
    }

    @Override
    public Vec3 localEffectPosition() { return station.getBlockPos().getCenter(); }

    @Override
    public Vec3 localEffectDirection() {
        LetItWalkApi.Walker current = core();
        // The walker's forward in its own frame is carried through world space into the station's
        // frame. With no walker it is north, and if either body is missing the vector is returned
        // unconverted.
        Vec3 stationForward = Vec3.atLowerCornerOf((current == null ? Direction.NORTH : current.forward()).getNormal());
        SubLevel stationBody = SableLevelApi.containing(station);
        SubLevel walkerBody = current == null ? null : SableLevelApi.containing(current.host());
        return walkerBody == null || stationBody == null ? stationForward
                : SableTransformApi.toLocalVector(stationBody, SableTransformApi.toWorldVector(walkerBody, stationForward));
    }

    @Override public boolean isAvailable() { return core() != null; }
    @Override public Profile profile() {
        LetItWalkApi.Walker current = core();
        return current == null ? Profile.GROUND : current.profile();
    }

    @Override public ScmControlProbe.Reading read() {
        LetItWalkApi.Walker current = core();
        return current == null ? new ScmControlProbe.Reading(0d, 0d, false)
                : new ScmControlProbe.Reading(current.rpm(),
                Math.abs(current.number("throttle", 0d)), current.powered());
    }

    @Override
    public void drive(Vec3 force, Vec3 torque) {
        drive(new Command(force, torque, false, false, false, null));
    }

    @Override
    public void drive(Vec3 force, Vec3 torque, boolean jump, boolean crouch) {
        drive(new Command(force, torque, jump, crouch, false, null));
    }

    @Override
    public void drive(Command command) {
        LetItWalkApi.Walker current = core();
        // Restoring before switching clears inputs this adapter left on the previous walker, since
        // restore acts on controlled.
        if (current == null) { restore(); return; }
        if (!current.same(controlled)) { restore(); this.controlled = current; }
        if (!(SableLevelApi.containing(current.host()) instanceof ServerSubLevel walkerBody)) return;
        Profile profile = current.profile();
        SubLevel stationBody = SableLevelApi.containing(station);
        if (stationBody == null) return;
        Navigation stationNavigation = command.navigation();
        // Navigation offset and velocity move from the station's frame to the walker's via world
        // space, while speed, tolerance and flags are copied unchanged.
        Navigation navigation = stationNavigation == null ? null : new Navigation(
                SableTransformApi.toLocalVector(walkerBody, SableTransformApi.toWorldVector(stationBody,
                        stationNavigation.offset())),
                SableTransformApi.toLocalVector(walkerBody, SableTransformApi.toWorldVector(stationBody,
                        stationNavigation.velocity())),
                stationNavigation.speed(), stationNavigation.tolerance(), stationNavigation.docking(),
                stationNavigation.altitudeOnly());
        Vec3 force = SableTransformApi.toLocalVector(walkerBody, SableTransformApi.toWorldVector(stationBody, command.force()));
        Vec3 torque = SableTransformApi.toLocalVector(walkerBody, SableTransformApi.toWorldVector(stationBody, command.torque()));
        Vec3 baseForward = Vec3.atLowerCornerOf(current.forward().getNormal());
        // When navigating horizontally with a flight-capable walker, steer straight toward the target offset.
        if (navigation != null && !navigation.altitudeOnly() && (profile.canFly() || current.flying())) {
            // The forced direction is a unit vector, so it also carries the offset's vertical
            // part.
            force = navigation.offset().normalize();
        }
        ScmPilotControl.Input input = ScmPilotControl.input(force, torque, baseForward, new Vec3(0d, 1d, 0d));
        // Flight starts only on flight-capable profiles, for hover, non-docking navigation or lift
        // beyond 0.05. A walker flying on a profile that cannot fly is told to stop unless its
        // jets are already stopping.
        boolean flightRequested = command.hover()
                || (navigation != null && profile.canFly() && !navigation.docking())
                || (profile.canFly() && Math.abs(input.lift()) > 0.05d);
        if (profile.canFly() && flightRequested) current.flight(true);
        if (current.flying() && !profile.canFly() && !current.flag("jetsStopping")) current.flight(false);
        int maxGear = current.maxGear();
        // Speeds are listed per gear from 0 to maxGear: base 4 with gear factors 0, 0.5 and 1
        // gives 0, 2 and 4.
        double[] speeds = new double[maxGear + 1];
        double speed = current.baseSpeed();
        for (int i = 0; i < speeds.length; i++) speeds[i] = speed * current.gearSpeed(i);
        double inputBounds = Math.max(Math.abs(input.forward()), Math.abs(input.strafe()));
        // Horizontal navigation asks for its own speed. Otherwise top-gear speed scales with the
        // larger of the forward and strafe inputs.
        double desired = navigation != null && !navigation.altitudeOnly() ? navigation.speed()
                : speeds[maxGear] * inputBounds;
        desired = new ScmSpeedLimit(command.maximumSpeed()).cap(desired);
        if (navigation != null && !navigation.altitudeOnly() && current.flying()) {
            Vec3 world = SableTransformApi.toWorldVector(walkerBody, navigation.offset());
            // Flying navigation keeps only the horizontal share of the offset: world offset (3, 4,
            // 0) gives 3 / 5 = 0.6 of the speed.
            desired *= world.length() > 1.0E-9d ? Math.hypot(world.x, world.z) / world.length() : 0d;
        }
        int gear = ScmPilotSpeedControl.gear(desired, speeds);
        if (navigation != null) {
            current.set("gear", gear);
            if (desired <= 1.0E-5d) {
                // Navigation asks for no travel: stop the walker's throttle and strafe.
                current.set("throttle", 0d);
                current.set("strafe", 0d);
            }
        }
        RigidBodyHandle walkerHandle = RigidBodyHandle.of(walkerBody);
        Vector3d live = walkerHandle.isValid() ? walkerHandle.getLinearVelocity(new Vector3d()) : new Vector3d();
        // Measured velocity is the navigation's reference velocity. Without navigation it is the
        // live walker-local velocity, but only when a speed cap is set; otherwise it is zero.
        Vec3 velocity = navigation != null ? navigation.velocity()
                : command.maximumSpeed() > 0d && walkerHandle.isValid()
                        ? SableTransformApi.toLocalVector(walkerBody, new Vec3(live.x, live.y, live.z)) : Vec3.ZERO;
        Vec3 forward = baseForward;
        // forward × up points to the walker's right: north (0, 0, −1) gives east (1, 0, 0).
        Vec3 right = forward.cross(new Vec3(0d, 1d, 0d));
        double planarCommand = Math.hypot(input.forward(), input.strafe());
        // Desired speed splits in proportion to the absolute inputs: forward 0.6, strafe 0.8 and
        // desired 10 give 6 and 8.
        double forwardDesired = planarCommand > 1.0E-9d ? desired * Math.abs(input.forward()) / planarCommand : 0d;
        double sidewaysDesired = planarCommand > 1.0E-9d ? desired * Math.abs(input.strafe()) / planarCommand : 0d;
        long tick = current.host().getLevel().getGameTime();
        // Measured speed along each axis is multiplied by the sign of its input, so it is positive
        // when moving the commanded way. Strafe runs at 0.7 of the gear speed.
        boolean forwardToggle = speedControl.drive(tick, forwardDesired,
                velocity.dot(forward) * Math.signum(input.forward()), speeds[gear]);
        boolean strafeToggle = strafeControl.drive(tick, sidewaysDesired,
                velocity.dot(right) * Math.signum(input.strafe()), speeds[gear] * 0.7d);
        // While strafing, the left/right keys carry the strafe, so yaw goes through turn() instead.
        int keys = forwardToggle ? input.forward() > 0.05d ? 1 : input.forward() < -0.05d ? 2 : 0 : 0;
        // Bit 0 is forward and bit 1 is back. Strafing sets bit 18 plus bit 3 or 2 and yaws
        // through turn, plain driving puts yaw on bits 3 and 2, and navigation always yaws through
        // turn.
        if (strafeToggle && Math.abs(input.strafe()) > 0.05d) {
            keys |= 1 << 18 | (input.strafe() > 0d ? 1 << 3 : 1 << 2);
            current.turn(-input.yaw() * 0.04d);
        } else if (navigation == null) {
            keys |= input.yaw() > 0.05d ? 1 << 3 : input.yaw() < -0.05d ? 1 << 2 : 0;
        } else {
            current.turn(-input.yaw() * 0.04d);
        }
        // Jump sets bit 6. Otherwise a grounded walker gets bit 4 or 5 from the docking height
        // offset or from the lift input.
        if (command.jump()) keys |= 1 << 6;
        else if (!current.flying()) {
            int direction = navigation != null && navigation.docking()
                    ? ScmPilotHeightControl.direction(navigation.offset().y, Math.min(0.1d, navigation.tolerance()))
                    : ScmPilotHeightControl.direction(input.lift(), 0.05d);
            keys |= direction > 0 ? 1 << 4 : direction < 0 ? 1 << 5 : 0;
        }
        // Because & binds tighter than |, crouch clears bit 4 and sets bit 5.
        if (command.crouch()) keys = keys & ~(1 << 4) | (1 << 5);
        keys |= gear << 8;
        // The lean limit is read from the walker brain type, with 25 degrees used if it is absent.
        double maxLean = WalkerAccess.number(WalkerAccess.type("walker.WalkerBrain"), "MAX_LEAN", Math.toRadians(25d));
        current.lean(input.roll() * maxLean, input.pitch() * maxLean);
        // These are recorded before the input call so restore can recognise this exact command
        // later.
        lastTick = tick;
        lastKeys = keys;
        current.input(keys);
        // Altitude is delegated while airborne, passing raw lift only when not navigating.
        // Otherwise any request this adapter holds is released.
        if (current.flying() && !current.flag("jetsStopping")) {
            LetItWalkFlightControl.request(flightOwner, current, walkerBody, navigation,
                    navigation == null ? input.lift() : 0d, command.maximumSpeed());
        } else {
            LetItWalkFlightControl.release(flightOwner, current);
        }
        // The station shows only the four low movement bits.
        showKeys(keys & 0xF);
    }

    @Override
    public void restore() {
        // This always releases this adapter's flight request. It clears throttle, strafe, keys,
        // lean and limbs only if the walker's lastInputTime and input still equal what drive last
        // wrote.
        LetItWalkApi.Walker current = controlled;
        if (current != null) LetItWalkFlightControl.release(flightOwner, current);
        if (current != null && current.loaded() && current.number("lastInputTime", -1d) == lastTick
                && current.number("input", -1d) == lastKeys) {
            // Only clear Let It Walk's actuator state if it is still the command we left active.
            current.set("throttle", 0d); current.set("strafe", 0d);
            current.input(0); current.lean(0d, 0d);
            current.limb(0, 0, 0); showKeys(0);
        }
        controlled = null; lastTick = Long.MIN_VALUE;
    }

    /**
     * A walker is found only while the station is loaded and still sits in the target's sub-level.
     */
    private LetItWalkApi.Walker core() {
        if (!SablePhysicsBodyApi.isBlockEntityLoaded(station)) return null;
        SubLevel current = SableLevelApi.containing(station);
        if (current == null || !current.getUniqueId().equals(target.subLevelId())) return null;
        LetItWalkApi.Walker walker = LetItWalkApi.find(station);
        return walker == null || !walker.loaded() ? null : walker;
    }

    private void showKeys(int keys) {
        // Only Let It Walk pilot-control stations display keys, and an unchanged value skips the
        // write and the block update.
        if (!WalkerAccess.is(station, "content.PilotControlsBlockEntity") || station.isRemoved()
                || station.getLevel() == null) return;
        if (WalkerAccess.number(station, "keys", 0d) != keys) {
            WalkerAccess.set(station, "keys", keys);
            // Persist the displayed keys and sync them to clients.
            station.setChanged();
            station.getLevel().sendBlockUpdated(station.getBlockPos(), station.getBlockState(),
                    station.getBlockState(), Block.UPDATE_ALL);
        }
    }
}
