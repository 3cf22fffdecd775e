/*
 * Holds media providers in registration order behind a static map without locking. accepts checks
 * whether any provider claims a stack, and open passes the stack to the first provider that claims
 * it.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/** Registry of providers that open storage media items for compute. */
public final class ComputeMedia {
    public record Medium(ScriptFileStorage storage, long capacity) {
    }

    public interface Provider {
        boolean accepts(ItemStack stack);

        Medium open(MinecraftServer server, ItemStack stack) throws IOException;
    }

    /**
     * Insertion order makes the earliest registered provider win when several accept the same
     * stack.
     */
    private static final Map<ResourceLocation, Provider> PROVIDERS = new LinkedHashMap<>();

    private ComputeMedia() {
    }

    public static void register(ResourceLocation id, Provider provider) {
        // A null provider is rejected first; for a duplicate id the existing provider stays and
        // the call throws.
        if (PROVIDERS.putIfAbsent(id, Objects.requireNonNull(provider)) != null) {
            throw new IllegalArgumentException("Duplicate compute media provider: " + id);
        }
    }

    public static boolean accepts(ItemStack stack) {
        return PROVIDERS.values().stream().anyMatch(provider -> provider.accepts(stack));
    }

    public static Medium open(MinecraftServer server, ItemStack stack) throws IOException {
        for (Provider provider : PROVIDERS.values()) {
            if (provider.accepts(stack)) {
                return provider.open(server, stack);
            }
        }
        // An unclaimed stack surfaces as an IOException, so callers treat it the same way as a
        // failed open.
        throw new IOException("Unsupported compute media");
    }
}
