/*
 * Holds one Provider per owner id and answers runtime questions by asking every registered
 * provider. computing and managed are true if any provider says so, and controller returns the
 * first non-null answer. Registration is thread-safe, and a registered owner keeps its first
 * provider.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Explicit in-process bridge for a different controller runtime. */
public final class ControllerRuntimeHooks {
    private static final Map<ResourceLocation, Provider> PROVIDERS = new ConcurrentHashMap<>();

    private ControllerRuntimeHooks() {}

    public static void register(ResourceLocation owner, Provider provider) {
        // putIfAbsent makes the duplicate check atomic: the first provider stays registered and
        // the second call throws.
        if (PROVIDERS.putIfAbsent(owner, provider) != null) {
            throw new IllegalArgumentException("Duplicate controller runtime: " + owner);
        }
    }

    public static boolean computing() {
        return PROVIDERS.values().stream().anyMatch(Provider::computing);
    }

    public static boolean managed(BlockEntity component) {
        return component != null && PROVIDERS.values().stream().anyMatch(provider -> provider.managed(component));
    }

    public static BlockEntity controller(BlockEntity component) {
        // Iteration order over the concurrent map is unspecified, so if two providers both claim a
        // component, which controller comes back is not fixed.
        for (Provider provider : PROVIDERS.values()) {
            BlockEntity result = provider.controller(component);
            if (result != null) return result;
        }
        return null;
    }

    public interface Provider {
        boolean computing();
        boolean managed(BlockEntity component);
        BlockEntity controller(BlockEntity component);
    }
}
