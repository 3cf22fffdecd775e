/*
 * Decides whether a player may act at a block position, either in the world or on a Sable
 * sub-level. The operator bypass is checked first, then each provider in registration order until
 * one refuses. unclaimed consults the ship permission manager before the providers. Any
 * RuntimeException or LinkageError raised during a check counts as denial, so a provider that
 * fails blocks the action instead of allowing it.
 */
package com.solraro.gadgetsandgizmos.lib.access;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.scm.ShipPermissionManager;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Asks every registered access provider in turn; any provider refusing or
 * failing denies access.
 */
public final class WorldAccessPolicy {
    /**
     * Copy-on-write lets providers be registered while another thread is iterating, without
     * ConcurrentModificationException.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    private WorldAccessPolicy() {
    }

    public static void register(Provider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("Access provider is missing");
        }
        // Duplicates are not rejected, so a provider added twice is asked twice.
        PROVIDERS.add(provider);
    }

    public static boolean canAccess(ServerPlayer player, ServerLevel level, UUID subLevelId, BlockPos pos) {
        if (player == null || level == null) {
            return false;
        }
        // A bypassing player skips every provider, including one that would throw.
        if (ProtectionBypass.isEnabled(player)) {
            return true;
        }
        try {
            for (Provider provider : PROVIDERS) {
                if (!provider.canAccess(player, level, subLevelId, pos)) {
                    return false;
                }
            }
            // With no providers registered, every request with a non-null player and level is
            // allowed.
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean canAccessLocal(ServerPlayer player, ServerLevel level, UUID subLevelId, BlockPos localPos) {
        if (subLevelId == null) {
            // Without a sub-level, localPos is passed on unchanged as a world position.
            return canAccess(player, level, null, localPos);
        }
        SubLevel body = SableLevelApi.subLevel(level, subLevelId);
        if (body == null) {
            return false;
        }
        // The block centre goes through the body transform and back to a block: local (2, 5, 7)
        // becomes (2.5, 5.5, 7.5), is mapped to world space, then floored by BlockPos.containing.
        return canAccess(player, level, subLevelId,
                BlockPos.containing(SableTransformApi.toWorldPosition(body, localPos.getCenter())));
    }

    /**
     * True only when the body has no ship claim and every provider reports it
     * as unclaimed.
     */
    public static boolean unclaimed(ServerLevel level, UUID subLevelId, BlockPos pos) {
        if (level == null || subLevelId == null) {
            return false;
        }
        try {
            if (ShipPermissionManager.get(level.getServer()).isClaimed(subLevelId)) {
                return false;
            }
            for (Provider provider : PROVIDERS) {
                if (!provider.unclaimed(level, subLevelId, pos)) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public interface Provider {
        boolean canAccess(ServerPlayer player, ServerLevel level, UUID subLevelId, BlockPos pos);

        boolean unclaimed(ServerLevel level, UUID subLevelId, BlockPos pos);
    }
}
