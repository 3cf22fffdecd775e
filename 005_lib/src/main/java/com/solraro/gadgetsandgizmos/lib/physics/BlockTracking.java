/*
 * Stores and looks up tracked positions by level and UUID through one replaceable provider. Until
 * a provider is registered, a no-op VANILLA provider returns null from read and ignores write and
 * remove. register installs a real provider once, and any later attempt fails and names the first
 * owner. provider is volatile, so the static calls see the swap without taking the lock.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Provider boundary for tracked block positions. */
public final class BlockTracking {
	private static final Provider VANILLA = new Provider() {};
	private static volatile Provider provider = VANILLA;
	/**
	 * Used only in the duplicate-registration message; it is written under the class lock together
	 * with provider.
	 */
	private static ResourceLocation owner;

	private BlockTracking() {
	}

	/** Registers the single provider; a second registration fails. */
	public static synchronized void register(ResourceLocation id, Provider value) {
		Objects.requireNonNull(id);
		Objects.requireNonNull(value);
		// Compares identity with the built-in default, so a second register call fails even when
		// it passes the same id or provider again.
		if (provider != VANILLA) throw new IllegalStateException("Block tracking is already supplied by " + owner);
		owner = id;
		provider = value;
	}

	public static boolean isAvailable() {
		return provider != VANILLA;
	}

	/**
	 * A null result can mean that no provider is registered or that the provider has no point for
	 * this id.
	 */
	public static @Nullable Point read(ServerLevel level, UUID id) {
		return provider.read(level, id);
	}

	public static void write(ServerLevel level, UUID id, Point point) {
		provider.write(level, id, point);
	}

	public static void remove(ServerLevel level, UUID id) {
		provider.remove(level, id);
	}

	/** A tracked position, optionally scoped to a sub-level, with an optional fallback position. */
	public record Point(@Nullable UUID scope, Vec3 point, @Nullable Vec3 fallback) {
		public Point {
			// scope and fallback may be null, but the primary point may not.
			Objects.requireNonNull(point);
		}

		public boolean inSubLevel() {
			return scope != null;
		}
	}

	/** Tracking boundary; the default methods track nothing. */
	public interface Provider {
		default @Nullable Point read(ServerLevel level, UUID id) { return null; }
		default void write(ServerLevel level, UUID id, Point point) {}
		default void remove(ServerLevel level, UUID id) {}
	}
}
