// Stand-in for Minecraft: a kind of entity, written from this project's calls; not the real API.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;

public class EntityType<T extends net.minecraft.world.entity.Entity> {
    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public String toShortString() {
        return name;
    }

    public static net.minecraft.resources.ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    @Override
    public String toString() {
        return name;
    }
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("player");
    /** A new entity of this type in the level; the stand-in's types have no factories, so null. */
    public T create(net.minecraft.world.level.Level level) {
        return null;
    }
}
