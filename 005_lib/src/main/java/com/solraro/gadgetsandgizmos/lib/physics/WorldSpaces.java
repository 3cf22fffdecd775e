/*
 * Routes world-space queries through one replaceable Provider. Every static method hands its call
 * to the current provider, which starts as a provider with only default behaviour and can be
 * replaced exactly once by register. The defaults treat the plain level as the only space:
 * positions and directions pass through unchanged, scoped lookups resolve to nothing, and chunk
 * reads touch only chunks already in memory. An integration overrides only the methods it needs
 * and inherits the rest. Queries made before register runs get the default behaviour.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.compat.MixinCompatibility;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared facade for world-space operations that may be supplied by an enabled integration.
 * Vanilla semantics are used when no integration registers itself.
 */
public final class WorldSpaces {
    /**
     * Default provider with no overrides. Comparing the current provider to this instance by
     * identity is how the class tells whether an integration has registered.
     */
    private static final Provider VANILLA = new Provider() {
    };
    /**
     * Volatile so that threads reading the provider without taking the lock see a registration
     * made under it.
     */
    private static volatile Provider provider = VANILLA;
    /**
     * Id of the registered integration, used only in the error message of a second registration.
     * It stays null until register runs.
     */
    private static ResourceLocation owner;

    private WorldSpaces() {
    }

    /**
     * Accepts one provider for the life of the process. Both arguments must be non-null, and any
     * second call throws and names the first owner, even when the id is the same. The method is
     * synchronized so that two concurrent registrations cannot both pass the check.
     */
    public static synchronized void register(ResourceLocation id, Provider value) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(value, "provider");
        if (provider != VANILLA) {
            throw new IllegalStateException("World spaces are already supplied by " + owner);
        }
        owner = id;
        provider = value;
    }

    /**
     * Contract that an integration implements. Every method has a fallback that treats the plain
     * level as the only space, so an implementer overrides only what differs.
     */
    public interface Provider {
        /**
         * Without an integration, no position is ever reported as moving.
         */
        default boolean isMoving(Level level, BlockPos pos) {
            return false;
        }

        @Nullable
        default BlockState loadedBlockState(Level level, @Nullable UUID scopeId, BlockPos pos) {
            // Reads state without loading anything. A null chunk (scoped, outside build height, or
            // not in memory) gives null rather than a default block state.
            LevelChunk chunk = loadedChunk(level, scopeId, pos);
            return chunk == null ? null : chunk.getBlockState(pos);
        }

        @Nullable
        default BlockEntity loadedBlockEntity(Level level, @Nullable UUID scopeId, BlockPos pos) {
            LevelChunk chunk = loadedChunk(level, scopeId, pos);
            BlockEntity result = chunk == null ? null : chunk.getBlockEntities().get(pos);
            // A block entity that is marked removed but is still in the chunk map is reported as
            // absent.
            return result == null || result.isRemoved() ? null : result;
        }

        @Nullable
        private static LevelChunk loadedChunk(Level level, @Nullable UUID scopeId, BlockPos pos) {
            return scopeId == null && !level.isOutsideBuildHeight(pos)
                    ? level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)
                    : null;
        }

        /**
         * True only when the instance is still the live one: not removed, in a server level, at a
         * loaded position, and identical to what the level now holds there. A stale copy replaced
         * at the same position therefore returns false, and client-side levels always return
         * false.
         */
        default boolean isBlockEntityLoaded(@Nullable BlockEntity blockEntity) {
            if (blockEntity == null || blockEntity.isRemoved()) {
                return false;
            }

            // When HostedBlockEntities reports a host, the remaining checks run against that host
            // instead of the given object.
            BlockEntity host = HostedBlockEntities.host(blockEntity);
            if (host != null) {
                blockEntity = host;
            }

            return !blockEntity.isRemoved()
                    && blockEntity.getLevel() instanceof ServerLevel serverLevel
                    && serverLevel.isLoaded(blockEntity.getBlockPos())
                    && serverLevel.getBlockEntity(blockEntity.getBlockPos()) == blockEntity;
        }

        @Nullable
        default UUID containingId(BlockEntity blockEntity) {
            return null;
        }

        @Nullable
        default UUID containingId(Level level, BlockPos pos) {
            return null;
        }

        @Nullable
        default UUID trackingId(Entity entity) {
            return null;
        }

        default Vec3 feetPosition(Entity entity) {
            return entity.position();
        }

        /**
         * The default transforms below are identities because local and world coordinates are the
         * same when the plain level is the only space.
         */
        default Vec3 toWorldPosition(Entity entity, Vec3 localPosition) {
            return localPosition;
        }

        default Vec3 toWorldDirection(Entity entity, Vec3 localDirection) {
            return localDirection;
        }

        default Vec3 toWorldPosition(Level level, BlockPos pos, Vec3 localPosition) {
            return localPosition;
        }

        @Nullable
        default Vec3 scopeOrigin(Level level, UUID scopeId) {
            return null;
        }

        /**
         * Hook for adjusting a ClipContext before a world raycast; it does nothing by default.
         */
        default void prepareWorldClip(ClipContext context) {
        }

        default Vec3 toWorldPosition(BlockEntity blockEntity, Vec3 localPosition) {
            return localPosition;
        }

        default Vec3 toLocalPosition(BlockEntity blockEntity, Vec3 worldPosition) {
            return worldPosition;
        }

        default Vec3 toWorldDirection(BlockEntity blockEntity, Vec3 localDirection) {
            return localDirection;
        }

        default Vec3 toLocalDirection(BlockEntity blockEntity, Vec3 worldDirection) {
            return worldDirection;
        }

        @Nullable
        default Vec3 projectOut(Level level, @Nullable Vec3 point) {
            return point;
        }

        @Nullable
        default Vec3 projectOutOne(Level level, @Nullable Vec3 point) {
            return point;
        }

        /**
         * Plain squared distance; for example, (0,0,0) to (3,4,0) gives 25.
         */
        default double distanceSquared(Level level, Vec3 a, Vec3 b) {
            return a.distanceToSqr(b);
        }

        @Nullable
        default Level targetLevel(Level level, @Nullable UUID scopeId) {
            return scopeId == null ? level : null;
        }

        /**
         * Only checks whether the position is loaded and does not load it. Returns false for an
         * unresolved scope or a null position.
         */
        default boolean ensureTargetLoaded(Level level, @Nullable UUID scopeId, BlockPos pos) {
            Level target = targetLevel(level, scopeId);
            return target != null && pos != null && target.isLoaded(pos);
        }

        /**
         * Unlike ensureTargetLoaded, this does not check pos for null; the static wrapper does
         * that before calling it.
         */
        default boolean isTargetLoaded(Level level, @Nullable UUID scopeId, BlockPos pos) {
            Level target = targetLevel(level, scopeId);
            return target != null && target.isLoaded(pos);
        }

        @Nullable
        default Level ensureScopeLoaded(Level level, @Nullable UUID scopeId) {
            return targetLevel(level, scopeId);
        }

        @Nullable
        default BlockEntity find(Level level, @Nullable UUID scopeId, BlockPos pos, boolean loadedOnly) {
            Level target = targetLevel(level, scopeId);
            return target == null || pos == null || loadedOnly && !target.isLoaded(pos)
                    ? null
                    : target.getBlockEntity(pos);
        }

        @Nullable
        default BlockEntity find(Level level, @Nullable UUID scopeId, BlockPos pos, SearchMode mode) {
            return find(level, scopeId, pos, mode == SearchMode.LOADED_EXACT);
        }
    }

    /**
     * True only after a registration has replaced the default provider.
     */
    public static boolean isPhysicsAvailable() {
        return provider != VANILLA;
    }

    /**
     * Also true when MixinCompatibility reports the named mod as loaded, even if no provider has
     * registered.
     */
    public static boolean hasSubLevels() {
        return isPhysicsAvailable() || MixinCompatibility.isModLoaded("sable");
    }

    public static boolean isMoving(Level level, BlockPos pos) {
        return provider.isMoving(level, pos);
    }

    /**
     * A null level or position returns null at once, so providers never receive either one.
     */
    @Nullable
    public static BlockState loadedBlockState(@Nullable Level level, @Nullable UUID scopeId, @Nullable BlockPos pos) {
        return level == null || pos == null ? null : provider.loadedBlockState(level, scopeId, pos);
    }

    @Nullable
    public static BlockEntity loadedBlockEntity(@Nullable Level level, @Nullable UUID scopeId, @Nullable BlockPos pos) {
        return level == null || pos == null ? null : provider.loadedBlockEntity(level, scopeId, pos);
    }

    public static boolean isBlockEntityLoaded(@Nullable BlockEntity blockEntity) {
        return provider.isBlockEntityLoaded(blockEntity);
    }

    /**
     * A null level or position returns false before the provider is asked.
     */
    public static boolean isTargetLoaded(@Nullable Level level, @Nullable UUID scopeId, @Nullable BlockPos pos) {
        return level != null && pos != null && provider.isTargetLoaded(level, scopeId, pos);
    }

    /**
     * Passes its arguments through without null checks, so the provider receives them as given.
     */
    public static boolean ensureTargetLoaded(Level level, @Nullable UUID scopeId, BlockPos pos) {
        return provider.ensureTargetLoaded(level, scopeId, pos);
    }

    @Nullable
    public static Level ensureScopeLoaded(Level level, @Nullable UUID scopeId) {
        return provider.ensureScopeLoaded(level, scopeId);
    }

    @Nullable
    public static UUID containingId(@Nullable BlockEntity blockEntity) {
        // A null block entity returns null without asking the provider.
        return blockEntity == null ? null : provider.containingId(blockEntity);
    }

    @Nullable
    public static UUID containingId(Level level, BlockPos pos) {
        return provider.containingId(level, pos);
    }

    @Nullable
    public static UUID trackingId(Entity entity) {
        return provider.trackingId(entity);
    }

    public static Vec3 feetPosition(Entity entity) {
        return provider.feetPosition(entity);
    }

    public static Vec3 toWorldPosition(Entity entity, Vec3 localPosition) {
        return provider.toWorldPosition(entity, localPosition);
    }

    public static Vec3 toWorldDirection(Entity entity, Vec3 localDirection) {
        return provider.toWorldDirection(entity, localDirection);
    }

    public static Vec3 toWorldPosition(Level level, BlockPos pos, Vec3 localPosition) {
        return provider.toWorldPosition(level, pos, localPosition);
    }

    @Nullable
    public static Vec3 scopeOrigin(Level level, UUID scopeId) {
        return provider.scopeOrigin(level, scopeId);
    }

    public static void prepareWorldClip(ClipContext context) {
        provider.prepareWorldClip(context);
    }

    public static Vec3 toWorldPosition(BlockEntity blockEntity, Vec3 localPosition) {
        return provider.toWorldPosition(blockEntity, localPosition);
    }

    public static Vec3 toLocalPosition(BlockEntity blockEntity, Vec3 worldPosition) {
        return provider.toLocalPosition(blockEntity, worldPosition);
    }

    public static Vec3 toWorldDirection(BlockEntity blockEntity, Vec3 localDirection) {
        return provider.toWorldDirection(blockEntity, localDirection);
    }

    public static Vec3 toLocalDirection(BlockEntity blockEntity, Vec3 worldDirection) {
        return provider.toLocalDirection(blockEntity, worldDirection);
    }

    @Nullable
    public static Vec3 projectOut(Level level, @Nullable Vec3 point) {
        return provider.projectOut(level, point);
    }

    @Nullable
    public static Vec3 projectOutOne(Level level, @Nullable Vec3 point) {
        return provider.projectOutOne(level, point);
    }

    public static double distanceSquared(Level level, Vec3 a, Vec3 b) {
        return provider.distanceSquared(level, a, b);
    }

    @Nullable
    public static Level targetLevel(Level level, @Nullable UUID scopeId) {
        return provider.targetLevel(level, scopeId);
    }

    /**
     * How strict a lookup should be, passed through to providers. The default provider treats only
     * LOADED_EXACT differently from the rest.
     */
    public enum SearchMode {
        ANY,
        EXACT,
        LOADED_EXACT,
        INCLUDING_SUBLEVELS
    }

    @Nullable
    public static BlockEntity find(Level level, @Nullable UUID scopeId, BlockPos pos, boolean loadedOnly) {
        return provider.find(level, scopeId, pos, loadedOnly);
    }

    @Nullable
    public static BlockEntity find(Level level, @Nullable UUID scopeId, BlockPos pos, SearchMode mode) {
        return provider.find(level, scopeId, pos, mode);
    }

    @Nullable
    public static <T extends BlockEntity> T find(Level level, @Nullable UUID scopeId, BlockPos pos, SearchMode mode, Class<T> type) {
        BlockEntity found = find(level, scopeId, pos, mode);
        // isInstance is false for null, so both a miss and a block entity of another class return
        // null.
        return type.isInstance(found) ? type.cast(found) : null;
    }

    @Nullable
    public static ServerLevel root(@Nullable Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel;
        }
        if (level == null || level.getServer() == null) {
            return null;
        }

        ServerLevel sameDimension = level.getServer().getLevel(level.dimension());
        return sameDimension != null ? sameDimension : level.getServer().overworld();
    }
}
