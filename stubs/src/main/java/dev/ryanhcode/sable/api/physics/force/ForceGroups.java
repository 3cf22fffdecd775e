// Stand-in for Sable: the registered force groups, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.force;

import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers four sable force groups in a local registry at class load; each supplier returns its
 * one registered instance.
 */
public final class ForceGroups {
    public static final ResourceKey<Registry<ForceGroup>> REGISTRY_KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("sable", "force_group"));
    public static final MappedRegistry<ForceGroup> REGISTRY = new MappedRegistry<>(REGISTRY_KEY);
    public static final Supplier<ForceGroup> GRAVITY = register("gravity");
    public static final Supplier<ForceGroup> LIFT = register("lift");
    public static final Supplier<ForceGroup> DRAG = register("drag");
    public static final Supplier<ForceGroup> PROPULSION = register("propulsion");

    private ForceGroups() {
    }

    private static Supplier<ForceGroup> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("sable", name);
        ForceGroup group = new ForceGroup(id);
        REGISTRY.register(id, group);
        return () -> group;
    }
}
