/*
 * Immutable picture of a sub-level's mass, bounds and applied forces, produced by a pluggable
 * provider. Before registration, collect returns an empty snapshot for the requested id, with zero
 * mass, zero-sized bounds and no forces. register installs one provider a single time, after which
 * isAvailable reports true.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Immutable physics telemetry supplied by a registered provider. */
public record PhysicsSnapshot(
	UUID subLevelId,
	double mass,
	Bounds bounds,
	List<ForceVector> forces
) {
	private static BiFunction<Level, UUID, PhysicsSnapshot> provider = (level, id) -> empty(id);
	private static boolean registered;

	public PhysicsSnapshot {
		// List.copyOf makes the list immutable and throws on a null list or null elements.
		forces = List.copyOf(forces);
	}

	public static boolean isAvailable() {
		return registered;
	}

	public static PhysicsSnapshot collect(Level level, UUID id) {
		return provider.apply(level, id);
	}

	public static PhysicsSnapshot empty(UUID id) {
		return new PhysicsSnapshot(id, 0D, Bounds.empty(), List.of());
	}

	public static void register(BiFunction<Level, UUID, PhysicsSnapshot> val) {
		if (registered) throw new IllegalStateException("Physics snapshot provider already registered");
		// A null provider throws before registered is set, so a later valid registration can still
		// succeed.
		provider = Objects.requireNonNull(val);
		registered = true;
	}

	/** Application point and force vector of one force. */
	public record ForceVector(
		ResourceLocation groupId,
		int color,
		double pointX,
		double pointY,
		double pointZ,
		double forceX,
		double forceY,
		double forceZ
	) {
		public double magnitude() {
			// Euclidean length of the force; for example, (3, 4, 0) gives 5.
			return Math.sqrt(forceX * forceX + forceY * forceY + forceZ * forceZ);
		}
	}

	/** Axis-aligned bounds. */
	public record Bounds(
		double minX,
		double minY,
		double minZ,
		double maxX,
		double maxY,
		double maxZ
	) {
		public static Bounds empty() {
			return new Bounds(0D, 0D, 0D, 0D, 0D, 0D);
		}

		public boolean emptyBounds() {
			// True whenever the box has collapsed to a single point, not only at the origin;
			// empty() satisfies it.
			return minX == maxX && minY == maxY && minZ == maxZ;
		}
	}
}
