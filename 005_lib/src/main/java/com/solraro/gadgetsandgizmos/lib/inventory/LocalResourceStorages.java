/*
 * Resolves a block entity to a LocalResourceStorage: the block entity itself if it implements the
 * interface, otherwise the first registered provider that returns non-null. Providers live in a
 * copy-on-write list, so registration can run while lookups iterate.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.level.block.entity.BlockEntity;

/// Opt-in factories for vanilla, mod, and third-party containers without tight coupling.
public final class LocalResourceStorages {
	private static final List<Function<BlockEntity, LocalResourceStorage>> PROVIDERS = new CopyOnWriteArrayList<>();

	private LocalResourceStorages() {
	}

	public static void register(Function<BlockEntity, LocalResourceStorage> provider) {
		PROVIDERS.add(Objects.requireNonNull(provider, "provider"));
	}

	public static LocalResourceStorage find(BlockEntity target) {
		// A null target resolves to null without consulting providers.
		if (target == null) return null;
		if (target instanceof LocalResourceStorage storage) return storage;
		// Providers are tried in registration order, so the earliest non-null answer wins and null
		// answers are skipped.
		for (Function<BlockEntity, LocalResourceStorage> provider : PROVIDERS) {
			LocalResourceStorage result = provider.apply(target);
			if (result != null) return result;
		}
		return null;
	}

	public static boolean has(BlockEntity target) {
		return find(target) != null;
	}
}
