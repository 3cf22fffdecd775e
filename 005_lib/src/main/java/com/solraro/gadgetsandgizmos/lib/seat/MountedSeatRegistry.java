package com.solraro.gadgetsandgizmos.lib.seat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Seats whose riders sit on a mount entity: addons register a Provider that recognises their seat
 * blocks and their mount entities. Without a provider claiming it, an entity counts as the mount
 * of a seat when it stands in the seat's block (or, for a seat inside a sub-level, within one
 * block of the seat's world position).
 */
public final class MountedSeatRegistry {
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    private MountedSeatRegistry() {
    }

    public interface Provider {
        boolean isSeat(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);

        boolean isMountedAt(Level level, BlockPos pos, Entity mount);
    }

    public static void register(Provider provider) {
        if (provider != null && !PROVIDERS.contains(provider)) PROVIDERS.add(provider);
    }

    public static boolean isSeat(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity) {
        for (Provider provider : PROVIDERS) if (provider.isSeat(level, pos, state, blockEntity)) return true;
        return false;
    }

    public static boolean isMountedAt(Level level, BlockPos pos, @Nullable Entity mount) {
        if (level == null || pos == null || mount == null) return false;
        for (Provider provider : PROVIDERS) if (provider.isMountedAt(level, pos, mount)) return true;
        if (mount.blockPosition().equals(pos)) return true;
        SubLevel body = SableLevelApi.containing(level, pos);
        if (body == null) return false;
        Vec3 world = SableTransformApi.toWorldPosition(body, Vec3.atCenterOf(pos));
        return world != null && world.distanceTo(mount.position()) <= 1.0D;
    }
}
