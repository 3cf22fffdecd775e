/*
 * Tracks block entities nested inside an owner block entity at one position. It walks chains of
 * embedded children, finds them by block id or class, and links each child back to its owner.
 * register stores a weak link from child to owner and, for tickable children, queues a single
 * onLoad on the level's task queue. save, offset and tick all reach the owner through that link or
 * through the owner's provider methods. The three static maps are shared by every level and
 * thread.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Utilities for multiple block entities backed by one world block. */
public final class EmbeddedBlockEntities {
    /**
     * Links each child to its owner. The key and the owner are both held weakly, so neither one
     * keeps the other alive, and owner returns null once the owner is collected.
     */
    private static final Map<BlockEntity, WeakReference<BlockEntity>> OWNERS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Load state of tickable children: false while an onLoad is queued, true once it has run. A
     * key of either value stops register from queuing again, and a skipped or failed task removes
     * the key so a later register can retry.
     */
    private static final Map<BlockEntity, Boolean> LOADS = new WeakHashMap<>();
    /**
     * Children whose write-back is in progress, compared by identity. A save that re-enters for
     * the same child returns false instead of recursing.
     */
    private static final Set<BlockEntity> SAVING = Collections.newSetFromMap(new IdentityHashMap<>());

    private EmbeddedBlockEntities() {
    }

    /** Implemented by embedded children that are ticked through their owner. */
    public interface Tickable {
        void tickEmbedded();
    }

    /** Returns the block entity followed by its chain of embedded children (at most 32). */
    public static List<BlockEntity> components(BlockEntity blockEntity) {
        List<BlockEntity> components = new ArrayList<>();
        Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        BlockEntity current = blockEntity;
        // The walk stops at a null child, after 32 entries, or when an entity repeats, so a cycle
        // lists each entity once. For example, A -> B -> A yields [A, B].
        for (int i = 0; current != null && i < 32 && seen.add(current); i++) {
            components.add(current);
            current = current instanceof EmbeddedBlockEntityProvider provider
                ? provider.getEmbeddedBlockEntityPreview()
                : null;
        }
        return List.copyOf(components);
    }

    /** Finds an embedded block entity by block id. */
    public static BlockEntity findBlock(BlockEntity blockEntity, String blockId) {
        // A null id is parsed as an empty string, and an id that fails to parse returns null.
        ResourceLocation id = ResourceLocation.tryParse(blockId == null ? "" : blockId);
        if (id == null) return null;
        // The given entity is checked first, then each child in chain order, using the block's
        // registry key.
        for (BlockEntity component : components(blockEntity)) {
            if (id.equals(BuiltInRegistries.BLOCK.getKey(component.getBlockState().getBlock())))
                return component;
        }
        return null;
    }

    /** Finds the first embedded block entity of a type. */
    public static <T> T find(BlockEntity blockEntity, Class<T> type) {
        // This walks the same chain as components without building a list, and it checks the
        // entity and its direct child before it allocates a set.
        if (blockEntity == null || type == null) return null;
        if (type.isInstance(blockEntity)) return type.cast(blockEntity);
        if (!(blockEntity instanceof EmbeddedBlockEntityProvider provider)) return null;
        BlockEntity child = provider.getEmbeddedBlockEntityPreview();
        if (child == null || child == blockEntity) return null;
        if (type.isInstance(child)) return type.cast(child);
        // The owner is put in seen first, so a chain that leads back to it stops there. The
        // counter starts at 1 because the owner counts toward the 32-entry limit.
        Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(blockEntity);
        BlockEntity current = child;
        for (int i = 1; current != null && i < 32 && seen.add(current); i++) {
            if (type.isInstance(current)) return type.cast(current);
            current = current instanceof EmbeddedBlockEntityProvider nested
                ? nested.getEmbeddedBlockEntityPreview()
                : null;
        }
        return null;
    }

    /** Registers a child owned by an outer block entity. */
    public static void register(BlockEntity owner, BlockEntity child) {
        // A later register for the same child replaces its owner.
        if (child == null || child == owner) return;
        synchronized (OWNERS) {
            OWNERS.put(child, new WeakReference<>(owner));
        }
        // Only tickable children get a queued onLoad, and only when the owner's level is client
        // side or has a server.
        Level level = owner.getLevel();
        if (!(child instanceof Tickable) || level == null ||
            !(level.isClientSide || level.getServer() != null)) return;
        synchronized (LOADS) {
            if (LOADS.containsKey(child)) return;
            LOADS.put(child, false);
        }
        // The task runs later. By then either entity may have been removed, moved to another
        // level, re-registered to another owner or replaced in the owner, so every link is checked
        // again and any mismatch skips onLoad.
        BlockEntityThreadTasks.enqueue(level, () -> {
            boolean loaded = false;
            try {
                if (owner.isRemoved() || child.isRemoved() || owner.getLevel() != level ||
                    child.getLevel() != level || owner(child) != owner ||
                    !(owner instanceof EmbeddedBlockEntityProvider provider) ||
                    provider.getEmbeddedBlockEntityPreview() != child) return;
                child.onLoad();
                loaded = true;
            } finally {
                // On success the key is marked true; otherwise it is removed so a later register
                // can queue again.
                synchronized (LOADS) {
                    if (loaded) LOADS.put(child, true);
                    else LOADS.remove(child);
                }
            }
        });
    }

    /** Returns the live owner of a child, if any. */
    public static BlockEntity owner(BlockEntity child) {
        WeakReference<BlockEntity> ref = OWNERS.get(child);
        // Returns null for unregistered children and for owners that have been collected.
        return ref == null ? null : ref.get();
    }

    /** Writes one child back into its owner. */
    public static boolean save(BlockEntity child) {
        // Returns false without writing when there is no provider owner, when the child has no
        // level or is on the client, when the owner is removed or now holds another child, or when
        // this child's save is already running.
        BlockEntity owner = owner(child);
        if (!(owner instanceof EmbeddedBlockEntityProvider provider) ||
            child.getLevel() == null || owner.isRemoved() ||
            provider.getEmbeddedBlockEntityPreview() != child ||
            child.getLevel().isClientSide || !SAVING.add(child)) return false;
        try {
            provider.updateEmbeddedBlockEntity(child);
        } finally {
            // Removing the child in finally lets later saves run even if this write throws.
            SAVING.remove(child);
        }
        return true;
    }

    /** Creates one child's portable snapshot. */
    public static CompoundTag snapshot(BlockEntity child, boolean clientPacket) {
        // Needs a level for registry access. A client packet uses the update tag, and otherwise
        // the full save is used. Both forms then record the block entity type.
        var registries = child.getLevel().registryAccess();
        CompoundTag data = clientPacket
            ? child.getUpdateTag(registries)
            : child.saveWithFullMetadata(registries);
        BlockEntity.addEntityType(data, child.getType());
        return data;
    }

    /** Returns a child's owner-local offset. */
    public static Vec3 offset(BlockEntity child) {
        BlockEntity owner = owner(child);
        // Returns zero when the child has no live provider owner.
        return owner instanceof EmbeddedBlockEntityProvider provider
            ? provider.embeddedBlockOffset()
            : Vec3.ZERO;
    }

    /** Ticks the owner's direct embedded child, if it is tickable. */
    public static void tick(BlockEntity owner) {
        if (!(owner instanceof EmbeddedBlockEntityProvider provider)) return;
        // Only the direct child is ticked. A deeper child ticks only if its parent's tickEmbedded
        // passes the call on.
        BlockEntity child = provider.getEmbeddedBlockEntityPreview();
        if (child instanceof Tickable tickable) tickable.tickEmbedded();
    }
}
