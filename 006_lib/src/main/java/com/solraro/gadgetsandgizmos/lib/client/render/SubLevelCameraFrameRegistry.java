package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * Thread-safe registry of camera orientation providers, keyed by id so duplicates are rejected. An immutable
 * snapshot of the providers is published for reading during rendering.
 */
public final class SubLevelCameraFrameRegistry {
	private static final Map<ResourceLocation, Provider> PROVIDERS = new LinkedHashMap<>();
	/**
	 * A volatile copy-on-write list lets orientation() iterate without locking while register and
	 * unregister rebuild it under the class lock.
	 */
	private static volatile List<Provider> snapshot = List.of();

	private SubLevelCameraFrameRegistry() {
	}

	public static synchronized void register(ResourceLocation id, Provider provider) {
		Objects.requireNonNull(id);
		Objects.requireNonNull(provider);
		if (PROVIDERS.putIfAbsent(id, provider) != null) {
			throw new IllegalArgumentException("Duplicate camera frame " + id);
		}
		// Republished after every change; the LinkedHashMap keeps providers in registration order.
		snapshot = List.copyOf(PROVIDERS.values());
	}

	public static synchronized void unregister(ResourceLocation id) {
		// Removing an unknown id changes nothing but still republishes.
		PROVIDERS.remove(id);
		snapshot = List.copyOf(PROVIDERS.values());
	}

	/** Returns the first finite, non-degenerate orientation from the providers, normalized, or null. */
	public static Quaterniond orientation(Entity camera, float partialTick) {
		// A reserved view disables every provider.
		if (camera == null || ClientViewOwnership.isReserved()) return null;
		for (Provider provider : snapshot) {
			Quaterniondc raw = provider.orientation(camera, partialTick);
			if (raw == null) continue;
			// The copy keeps normalize() from mutating the provider's quaternion.
			Quaterniond q = new Quaterniond(raw);
			// Rejects non-finite components and squared length at or below 1e-18 (length 1e-9),
			// which cannot be normalized; the next provider is tried instead.
			if (Double.isFinite(q.x) && Double.isFinite(q.y) && Double.isFinite(q.z) && Double.isFinite(q.w)
					&& Double.isFinite(q.lengthSquared()) && q.lengthSquared() > 1.0E-18) return q.normalize();
		}
		return null;
	}

	@FunctionalInterface
	public interface Provider {
		Quaterniondc orientation(Entity camera, float partialTick);
	}
}
