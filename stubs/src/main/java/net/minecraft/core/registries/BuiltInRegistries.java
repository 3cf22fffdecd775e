// Stand-in for Minecraft: the built-in registries that mods fill while the register events run, written from this project's calls; not the real API.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final List<Registry<?>> ALL = new ArrayList<>();
    static {
        // NeoForge's own registries are fired first (fluid types before the fluids that name them).
        ALL.add(net.neoforged.neoforge.registries.NeoForgeRegistries.FLUID_TYPES);
        ALL.add(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES);
        ALL.add(net.neoforged.neoforge.registries.NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
    }
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = create(Registries.FLUID);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSION = create(Registries.VILLAGER_PROFESSION);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE);

    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new MappedRegistry<>(key);
        ALL.add(registry);
        return registry;
    }

    /** Every built-in registry, in the order the host fires their register events. */
    public static List<Registry<?>> all() {
        return Collections.unmodifiableList(ALL);
    }
}
