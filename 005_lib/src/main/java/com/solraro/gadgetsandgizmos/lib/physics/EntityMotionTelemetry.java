/*
 * Estimates the server-side velocity of entities from their world-space feet positions, sampled at
 * the end of each level tick. Sampling starts lazily: the first velocity call for an entity stores
 * a Motion with zero velocity. From then on onLevelTick advances that sample in the entity's
 * level. Teleports, dimension changes and leaving a level drop the sample, and removed entities
 * are pruned, so a jump in position is not read as speed. Samples are weakly keyed by entity and
 * cleared when the server stops.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@OptionalSubscriber(modid = "gadgetsngizmos")
public final class EntityMotionTelemetry {
	/**
	 * Weak keys let entities be collected; the entity key, not a UUID, identifies the sample.
	 */
	private static final Map<Entity, Motion> SAMPLES = new WeakHashMap<>();

	private EntityMotionTelemetry() {
	}

	/** Real velocity only when the entity advanced in this tick or the immediately preceding server tick. */
	public static Vec3 velocity(Entity entity) {
		// Client-side, removed or null entities always report zero.
		if (entity == null || entity.level().isClientSide || entity.isRemoved()) return Vec3.ZERO;
		var level = entity.level();
		var tick = level.getGameTime();
		var motion = SAMPLES.get(entity);
		// A missing sample, or one recorded in another or collected level, is replaced by a fresh
		// one that reports zero until two consecutive ticks have been sampled.
		if (motion == null || motion.level.get() != level) {
			motion = new Motion(level, tick, worldPosition(entity));
			SAMPLES.put(entity, motion);
		}
		// Example: last advanced at tick 100. A call during tick 100 after the post-tick, or
		// during tick 101 before it, returns the stored velocity. At tick 102 the sample is stale
		// and zero is returned.
		return tick == motion.tick || tick == motion.tick + 1 ? motion.velocity : Vec3.ZERO;
	}

	/** Drops the retained sample so the next position does not produce a velocity. */
	public static void reset(Entity entity) {
		if (entity != null && !entity.level().isClientSide) SAMPLES.remove(entity);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		var entries = SAMPLES.entrySet().iterator();
		while (entries.hasNext()) {
			var entry = entries.next();
			var entity = entry.getKey();
			// A null key comes from a collected weak entry. Removed entities are dropped here as
			// well as through the leave event.
			if (entity == null || entity.isRemoved()) {
				entries.remove();
			} else if (entity.level() == level) {
				entry.getValue().advance(level, level.getGameTime(), worldPosition(entity));
			}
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
		return WorldSpaces.toWorldPosition(entity, WorldSpaces.feetPosition(entity));
	}

	private static boolean finite(Vec3 vector) {
		return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
	}

	/**
	 * Per-entity sample holding the last level, tick, position and the velocity derived from it.
	 */
	static final class Motion {
		private WeakReference<Level> level;
		private long tick;
		private Vec3 position;
		private Vec3 velocity = Vec3.ZERO;

		Motion(Level level, long tick, Vec3 position) {
			this.level = new WeakReference<>(level);
			this.tick = tick;
			// A non-finite position is stored as null, so the next advance produces zero instead
			// of a bogus difference.
			this.position = finite(position) ? position : null;
		}

		void advance(Level level, long tick, Vec3 position) {
			// A repeated advance for the same level and tick keeps the velocity already computed
			// for that tick.
			if (this.level.get() == level && tick == this.tick) return;
			// Stays zero when ticks were skipped, the level changed or either position is missing.
			// Example: x moves from 10.0 to 10.5 between ticks 100 and 101, giving 0.5 × 20 = 10
			// blocks per second.
			var next = Vec3.ZERO;
			// Velocity in blocks per second from consecutive ticks (20 ticks per second).
			if (this.level.get() == level && tick == this.tick + 1 && this.position != null && finite(position))
				next = position.subtract(this.position).scale(20D);
			this.level = new WeakReference<>(level);
			this.tick = tick;
			this.position = finite(position) ? position : null;
			// Scaling by 20 can overflow to infinity for extreme coordinates; such a result is
			// stored as zero.
			this.velocity = finite(next) ? next : Vec3.ZERO;
		}

		Vec3 velocity() {
			return this.velocity;
		}
	}
}
