/*
 * Estimates server-side entity velocity from world positions sampled once per level tick. The
 * first velocity call registers an entity. After that, onLevelTick advances every tracked entity
 * in the ticking level by differencing its position against the previous tick's. velocity returns
 * the stored value only while the sample is from the current or the previous tick. Teleports,
 * dimension changes, leaving a level and server stop drop samples, so a jump in position is not
 * read as motion. Positions are the entity's feet position mapped into world coordinates through
 * SableTransformApi.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.Sable;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "gadgetsngizmos")
public final class EntityMotionTelemetry {
    /**
     * Weak keys let an entity that is no longer referenced anywhere else drop out of the map.
     */
    private static final Map<Entity, Motion> SAMPLES = new WeakHashMap<>();

    private EntityMotionTelemetry() {}

    public static Vec3 velocity(Entity entity) {
        if (entity == null || entity.level().isClientSide || entity.isRemoved()) return Vec3.ZERO;
        Level level = entity.level();
        long tick = level.getGameTime();
        Motion motion = SAMPLES.get(entity);
        // A new sample starts at zero velocity, so the first call for an entity, or the first
        // after a level change, returns zero.
        if (motion == null || motion.level.get() != level) {
            motion = new Motion(level, tick, worldPosition(entity));
            SAMPLES.put(entity, motion);
        }
        // A sample older than one tick is stale; e.g. one recorded at tick 100 is served at 100
        // and 101 but gives zero at 102.
        return tick == motion.tick || tick == motion.tick + 1L ? motion.velocity : Vec3.ZERO;
    }

    public static void reset(Entity entity) {
        if (entity != null && !entity.level().isClientSide) SAMPLES.remove(entity);
    }

    /**
     * Lowest priority runs this after the other post-tick handlers, so sampled positions include
     * changes those handlers make.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Iterator<Map.Entry<Entity, Motion>> iterator = SAMPLES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Entity entity = entry.getKey();
            if (entity == null || entity.isRemoved()) {
                iterator.remove();
                continue;
            }
            // Entries in other levels are advanced by their own level's tick event.
            if (entity.level() != level) continue;
            entry.getValue().advance(level, level.getGameTime(), worldPosition(entity));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTeleport(EntityTeleportEvent event) {
        reset(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        reset(event.getEntity());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        reset(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SAMPLES.clear();
    }

    private static Vec3 worldPosition(Entity entity) {
        Vector3d feet = Sable.HELPER.getFeetPos(entity, 0.0F);
        return SableTransformApi.toWorldPosition(SableLevelApi.containing(entity),
                new Vec3(feet.x(), feet.y(), feet.z()));
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    static final class Motion {
        private WeakReference<Level> level;
        private long tick;
        private Vec3 position;
        private Vec3 velocity = Vec3.ZERO;

        Motion(Level level, long tick, Vec3 position) {
            this.level = new WeakReference<>(level);
            this.tick = tick;
            this.position = finite(position) ? position : null;
        }

        void advance(Level level, long tick, Vec3 position) {
            // A second advance in the same tick and level is ignored; otherwise it would overwrite
            // the velocity with zero.
            if (this.level.get() == level && tick == this.tick) return;
            Vec3 next = Vec3.ZERO;
            // Displacement over one tick, scaled to blocks per second.
            if (this.level.get() == level && tick == this.tick + 1L && this.position != null && finite(position))
                next = position.subtract(this.position).scale(20.0);
            this.level = new WeakReference<>(level);
            this.tick = tick;
            // A non-finite position is stored as null, which also makes the next tick's velocity
            // zero.
            this.position = finite(position) ? position : null;
            velocity = finite(next) ? next : Vec3.ZERO;
        }

        Vec3 velocity() {
            return velocity;
        }
    }
}
