// Stand-in for NeoForge: a kind of capability looked up on blocks, with a context of type C, written from this project's calls; not the real API.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class BlockCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> CAPABILITIES = new ConcurrentHashMap<>();
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /** The capability with this name, made on first request. */
    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (BlockCapability<T, C>) CAPABILITIES.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
    }

    public static <T> BlockCapability<T, net.minecraft.core.Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, net.minecraft.core.Direction.class);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    /** What a block offers for a capability: the handler, or null. */
    @FunctionalInterface
    public interface Provider<T, C> {
        T get(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
              net.minecraft.world.level.block.state.BlockState state,
              net.minecraft.world.level.block.entity.BlockEntity be, C context);
    }

    private final java.util.List<Provider<T, C>> providers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** What registering a provider with RegisterCapabilitiesEvent does. */
    public void register(Provider<T, C> provider) {
        providers.add(provider);
    }

    /** The first handler a provider gives for the block at pos, or null. */
    public T getCapability(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, C context) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
        for (Provider<T, C> provider : providers) {
            T found = provider.get(level, pos, state, be, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
