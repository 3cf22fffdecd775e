/*
 * Immutable snapshot of an entity to show in a hologram: its id, type key, display position, yaw,
 * a player name and the id of the sub-level it belongs to, if any. of() captures it from a live
 * entity, and encode/decode carry it over the network. decode must read the fields in exactly the
 * order encode writes them.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record HologramEntity(UUID id, ResourceLocation type, Vec3 pos, float yaw, String name, @Nullable UUID subLevelId) {

    /**
     * Shorthand for entities outside any sub-level; subLevelId is left null.
     */
    public HologramEntity(UUID id, ResourceLocation type, Vec3 pos, float yaw, String name) {
        this(id, type, pos, yaw, name, null);
    }

    /**
     * Creates a hologram entity snapshot from a live entity.
     *
     * @param entity the live entity to capture
     * @param worldPos the projected world position for display
     * @return the hologram entity snapshot
     */
    public static HologramEntity of(Entity entity, Vec3 worldPos) {
        // The containing sub-level is checked first, and tracking is tried only when that gives
        // null. If both give null, the snapshot counts as being in the world and subLevelId stays
        // null.
        SubLevel subLevel = SableLevelApi.containing(entity);
        if (subLevel == null) subLevel = SableLevelApi.tracking(entity);
        // pos is the caller's projected worldPos, not the entity's own position. Only players get
        // a name, taken from their profile; every other entity gets an empty string.
        return new HologramEntity(
                entity.getUUID(),
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                worldPos,
                entity.getYRot(),
                entity instanceof Player player ? player.getGameProfile().getName() : "",
                subLevel == null ? null : subLevel.getUniqueId()
        );
    }

    /**
     * Writes this entity snapshot to a network buffer.
     *
     * @param buf the destination buffer
     */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeResourceLocation(type);
        buf.writeVec3(pos);
        buf.writeFloat(yaw);
        // The 64-character limit must match readUtf(64) in decode. A longer name makes the write
        // throw rather than truncate.
        buf.writeUtf(name, 64);

        // The optional field is sent as a presence flag, followed by the UUID only when it is
        // present.
        buf.writeBoolean(subLevelId != null);
        if (subLevelId != null) {
            buf.writeUUID(subLevelId);
        }
    }

    /**
     * Reads an entity snapshot from a network buffer.
     *
     * @param buf the source buffer
     * @return the decoded entity snapshot
     */
    public static HologramEntity decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so the reads follow encode's write order.
        // Reordering the record components here would misread the stream.
        return new HologramEntity(
                buf.readUUID(),
                buf.readResourceLocation(),
                buf.readVec3(),
                buf.readFloat(),
                buf.readUtf(64),
                buf.readBoolean() ? buf.readUUID() : null
        );
    }

    /**
     * Returns the sub-level this entity came from, or null if it was in the world.
     */
    public @Nullable UUID subLevelId() {
        return subLevelId;
    }
}
