/*
 * Gates cross-dimension lookups. Per-thread scopes record an owner block entity and whether it is
 * releasing. canReach, resolve and remoteStorageAllowed all consult active, which holds inside a
 * release scope for that same owner or when the owner is a Source reporting dimensional control.
 * Scopes nest and must be closed in reverse order, and the resolve overload without an owner reads
 * the thread's current owner.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Per-thread owner scope deciding when cross-dimensional access is allowed. */
public final class DimensionalControlAccess implements AutoCloseable {
    private static final ThreadLocal<BlockEntity> OWNER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> RELEASING = new ThreadLocal<>();
    /**
     * Captured before the constructor sets the new values, so close restores both the owner and
     * the release flag of the enclosing scope.
     */
    private final BlockEntity previous = OWNER.get();
    private final Boolean previousRelease = RELEASING.get();

    private DimensionalControlAccess(BlockEntity owner, boolean releasing) {
        OWNER.set(owner);
        RELEASING.set(releasing);
    }

    public static boolean scoped(BlockEntity owner) {
        return OWNER.get() == owner;
    }

    /**
     * An open scope sets the owner but not releasing, so on its own it does not make active true.
     * It matters to scoped and to the owner-less resolve.
     */
    public static DimensionalControlAccess open(BlockEntity owner) { return new DimensionalControlAccess(owner, false); }

    public static DimensionalControlAccess release(BlockEntity owner) { return new DimensionalControlAccess(owner, true); }

    @Override public void close() {
        if (previous == null) OWNER.remove();
        else OWNER.set(previous);
        if (previousRelease == null) RELEASING.remove();
        else RELEASING.set(previousRelease);
    }

    /** Reachability check before a possibly cross-level target is touched. */
    public static boolean canReach(Level origin, BlockEntity target) {
        // Each condition short-circuits: the target must be live, on the same server and loaded.
        // Only then is a different dimension allowed, and only if the target itself is active.
        return origin != null && target != null && !target.isRemoved()
                && target.getLevel() != null
                && origin.getServer() == target.getLevel().getServer()
                && WorldSpaces.isTargetLoaded(target.getLevel(), WorldSpaces.containingId(target), target.getBlockPos())
                && (origin.dimension().equals(target.getLevel().dimension()) || active(target));
    }

    /** True inside a release scope for this owner, or when the owner reports dimensional control active. */
    public static boolean active(BlockEntity owner) {
        return owner != null
                && (owner == OWNER.get() && Boolean.TRUE.equals(RELEASING.get())
                || owner instanceof Source source && source.dimensionalControlActive());
    }

    /** Only allowed when neither side is on a body and the owner is active. */
    public static boolean remoteStorageAllowed(BlockEntity owner, @Nullable UUID sourceBody, @Nullable UUID targetBody) {
        return sourceBody == null && targetBody == null && active(owner);
    }

    @Nullable public static Level resolve(@Nullable Level current, String dimension) {
        return resolve(OWNER.get(), current, dimension);
    }

    @Nullable public static Level resolve(BlockEntity owner, String dimension) {
        return resolve(owner, owner == null ? null : owner.getLevel(), dimension);
    }

    @Nullable private static Level resolve(BlockEntity owner, Level current, String dimension) {
        if (current == null) return null;
        // Example: with current minecraft:overworld, a blank or matching id returns current
        // without any activity check. minecraft:the_nether returns the nether level only when
        // active, otherwise null.
        if (dimension == null || dimension.isBlank() || current.dimension().location().toString().equals(dimension)) return current;
        return active(owner) ? loadedDimension(current, dimension) : null;
    }

    /** Looks up an already existing server level; a blank or matching id keeps the current level. */
    @Nullable public static Level loadedDimension(Level current, String dimension) {
        if (current == null) return null;
        if (dimension == null || dimension.isBlank() || current.dimension().location().toString().equals(dimension)) return current;
        // Unlike resolve, this does no activity check. A malformed id, a level without a server,
        // or a dimension the server lacks all give null.
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        return id == null || current.getServer() == null
                ? null : current.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    public interface Source { boolean dimensionalControlActive(); }
}
