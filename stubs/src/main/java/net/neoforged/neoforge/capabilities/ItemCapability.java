// Stand-in for NeoForge: a kind of capability looked up on item stacks, written from this project's calls; not the real API.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private static final Map<ResourceLocation, ItemCapability<?, ?>> CAPABILITIES = new ConcurrentHashMap<>();
    private final ResourceLocation name;
    private final java.util.List<Provider<T, C>> providers = new java.util.concurrent.CopyOnWriteArrayList<>();

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return (ItemCapability<T, Void>) CAPABILITIES.computeIfAbsent(name, ItemCapability::new);
    }

    public ResourceLocation name() {
        return name;
    }

    /** What an item offers for a capability: the handler, or null. */
    @FunctionalInterface
    public interface Provider<T, C> {
        T get(ItemStack stack, C context);
    }

    /** What registering an item provider with RegisterCapabilitiesEvent does. */
    public void register(Provider<T, C> provider) {
        providers.add(provider);
    }

    /** The first handler a provider gives for the stack, or null. */
    public T getCapability(ItemStack stack, C context) {
        for (Provider<T, C> provider : providers) {
            T found = provider.get(stack, context);
            if (found != null) return found;
        }
        return null;
    }
}
