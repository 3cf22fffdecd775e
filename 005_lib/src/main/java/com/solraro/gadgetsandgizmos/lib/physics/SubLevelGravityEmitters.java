/*
 * Keeps two server-side registries per level, keyed by arbitrary owner objects: emissions, which
 * are gravity frames an owner publishes, and controls, which override a body's down direction or
 * turn its frames off. An emission counts for one game tick after publication and a control for
 * two, so owners must republish or renew every tick. SubLevelGravityApi.resolve consults resolve
 * here before any provider. Resolve drops stale emissions, walks the rest in body-id order, lets
 * the body's top-priority control rewrite or skip each frame, and returns the first frame the
 * entity touches. Both map layers are weak, so discarded levels and owners drop out without
 * explicit removal.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Short-lived gravity frame emitters that must be republished each tick. */
public final class SubLevelGravityEmitters {

    private static final Map<Level, Map<Object, Emission>> EMITTERS = new WeakHashMap<>();
    private static final Map<Level, Map<Object, Control>> CONTROLS = new WeakHashMap<>();

    private SubLevelGravityEmitters() {
    }

    public static void publish(Object owner, SubLevel body, Vec3 localUp) {
        // Client-side or removed bodies are ignored; installing the listener lets non-player
        // entities receive emitted frames.
        if (body == null || body.isRemoved() || body.getLevel().isClientSide) return;
        SubLevelGravityApi.installEntityTicks();
        // A null up means body-local world up; Frame rejects zero or non-finite vectors.
        var frame = new SubLevelGravityApi.Frame(body.getUniqueId(), localUp == null ? new Vec3(0.0, 1.0, 0.0) : localUp);
        // One emission per owner, so republishing replaces it and restamps the tick.
        EMITTERS.computeIfAbsent(body.getLevel(), _level -> new WeakHashMap<>())
                .put(Objects.requireNonNull(owner), new Emission(frame, body.getLevel().getGameTime()));
    }

    public static void remove(Object owner, Level level) {
        var emitters = EMITTERS.get(level);
        if (emitters != null) emitters.remove(owner);
    }

    /**
     * Publish a control for one body's gravity: its down direction and whether gravity stays on.
     * Block entity owners are prioritised by block position.
     */
    public static void control(Object owner, SubLevel body, Direction parentDown, boolean arrested) {
        if (body == null || body.isRemoved() || body.getLevel().isClientSide) return;
        // A lower value wins. Block entities rank by packed block position, and other owners by
        // identity hash.
        var priority = owner instanceof BlockEntity block
                ? block.getBlockPos().asLong()
                : Integer.toUnsignedLong(System.identityHashCode(owner));
        CONTROLS.computeIfAbsent(body.getLevel(), _level -> new WeakHashMap<>())
                .put(Objects.requireNonNull(owner), new Control(
                        body.getUniqueId(), Objects.requireNonNull(parentDown), arrested, body.getLevel().getGameTime(), priority
                ));
    }

    /** Refresh the owner's control if it is still current for this body; drop it once expired. */
    public static boolean renewControl(Object owner, SubLevel body) {
        if (body == null || body.isRemoved() || body.getLevel().isClientSide) return false;
        var controls = CONTROLS.get(body.getLevel());
        var control = controls == null ? null : controls.get(owner);
        if (control == null || !control.body.equals(body.getUniqueId())) return false;
        var now = body.getLevel().getGameTime();
        // A control stamped at tick 100 renews through tick 102 and is removed at 103 or if the
        // clock reads earlier than its stamp.
        if (now < control.tick || now - control.tick > 2L) {
            controls.remove(owner);
            return false;
        }
        controls.put(owner, new Control(
                control.body, control.parentDown, control.arrested, now, control.priority
        ));
        return true;
    }

    public static void releaseControl(Object owner, Level level) {
        var controls = CONTROLS.get(level);
        if (controls != null) controls.remove(owner);
    }

    private static Control control(SubLevel body) {
        var controls = CONTROLS.get(body.getLevel());
        if (controls == null) return null;
        var now = body.getLevel().getGameTime();
        // Prunes expired controls for every body in the level before picking.
        controls.values().removeIf(control -> now < control.tick || now - control.tick > 2L);
        return controls.values().stream()
                .filter(control -> control.body.equals(body.getUniqueId()))
                .min(Comparator.comparingLong(Control::priority))
                .orElse(null);
    }

    /** False while the highest-priority control on this body is inactive. */
    public static boolean enabled(SubLevel body) {
        var control = control(body);
        // No control keeps gravity enabled; otherwise the arrested flag decides, and true keeps it
        // on.
        return control == null || control.arrested;
    }

    public static boolean active(SubLevel body) {
        if (body == null || body.isRemoved() || !enabled(body)) return false;
        var emitters = EMITTERS.get(body.getLevel());
        var now = body.getLevel().getGameTime();
        // True when any emission for this body was published this tick or the previous one.
        return emitters != null && emitters.values().stream().anyMatch(emission ->
                emission.frame.subLevelId().equals(body.getUniqueId())
                        && now >= emission.tick && now - emission.tick <= 1L);
    }

    static SubLevelGravityApi.Frame resolve(Entity entity) {
        var emitters = EMITTERS.get(entity.level());
        if (emitters == null) return null;
        var now = entity.level().getGameTime();
        // Emissions expire one tick after publication.
        emitters.values().removeIf(emission -> now < emission.tick || now - emission.tick > 1L);
        var feet = entity.position();
        var eye = entity.getEyePosition();
        var tracking = SableLevelApi.tracking(entity);
        // Deterministic order across emitters.
        var ordered = new ArrayList<>(emitters.values());
        // Sorting by body UUID makes the winner among overlapping emitters independent of map
        // iteration order.
        ordered.sort(Comparator.comparing(emission -> emission.frame.subLevelId()));
        for (var emission : ordered) {
            var frame = emission.frame;
            var body = SableLevelApi.subLevel(entity.level(), frame.subLevelId());
            if (body == null || body.isRemoved()) continue;
            var control = control(body);
            if (control != null) {
                // An inactive control suppresses the emission. Otherwise the frame's up becomes
                // the opposite of parentDown; for example, DOWN gives up (0,1,0).
                if (!control.arrested) continue;
                var opposite = control.parentDown.getNormal();
                frame = new SubLevelGravityApi.Frame(body.getUniqueId(), new Vec3(-opposite.getX(), -opposite.getY(), -opposite.getZ()));
            }
            // The frame applies only on contact: grounded on the tracked body, inside its hull, or supported by it.
            if (body != tracking || !entity.onGround())
                if (!SableSubLevelHullApi.contains(body, eye)
                        && !SableSubLevelHullApi.contains(body, feet.lerp(eye, 0.5))
                        && !SubLevelGravityApi.supported(entity, body, feet, frame.localUp(), 3.0)) continue;
            // The first emission the entity touches wins.
            return frame;
        }
        return null;
    }

    private record Control(UUID body, Direction parentDown, boolean arrested, long tick, long priority) {

    }

    private record Emission(SubLevelGravityApi.Frame frame, long tick) {

    }

}
