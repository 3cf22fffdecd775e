/*
 * Decides whether a physics body or block entity is still live on the server. The
 * pipeline-and-body check is the base test. The sub-level check adds level, plot, loaded-chunk and
 * container-registration checks before handing off to it. The block entity check resolves a host
 * entity, requires its containing sub-level to pass the sub-level check, then confirms that a
 * fresh lookup at the same position returns that very instance.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.probe.LoadedBlockAccess;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class SablePhysicsBodyApi {

    private SablePhysicsBodyApi() {}

    
    /**
     * A pipeline that implements PhysicsBodyAvailability has the final say; any other non-null
     * pipeline accepts every body that is not removed.
     */
    public static boolean isLoaded(@Nullable final PhysicsPipeline pipeline, @Nullable final PhysicsPipelineBody body) {
        return pipeline != null
                && body != null
                && !body.isRemoved()
                && (!(pipeline instanceof final PhysicsBodyAvailability availability) || availability.isBodyLoaded(body));
    }

    
    public static boolean isLoaded(@Nullable final ServerSubLevel body) {
        // A plot with no loaded chunks counts as unloaded even if the body itself was never
        // removed.
        if (body == null || body.isRemoved() || body.getLevel() == null || body.getPlot() == null || body.getPlot().getLoadedChunks().isEmpty())
            return false;

        final ServerSubLevelContainer container = SubLevelContainer.getContainer(body.getLevel());
        return container != null
                && container.getSubLevel(body.getUniqueId()) == body
                && container.physicsSystem() != null
                && isLoaded(container.physicsSystem().getPipeline(), body);
    }

    
    public static boolean isBlockEntityLoaded(@Nullable final BlockEntity blockEntity) {
        if (blockEntity == null || blockEntity.isRemoved())
            return false;

        // A hosted block entity is judged through its host; without a host it is judged as itself.
        final BlockEntity owner = HostedBlockEntities.host(blockEntity);
        final BlockEntity target = owner == null ? blockEntity : owner;
        if (target.isRemoved() || !(target.getLevel() instanceof final ServerLevel serverLevel))
            return false;

        final BlockPos position = target.getBlockPos();
        final SubLevel subLevel = SableLevelApi.containing(target);
        // A null or non-server sub-level skips this check, so blocks in the plain level go
        // straight to the position lookup.
        if (subLevel instanceof final ServerSubLevel serverSubLevel && !isLoaded(serverSubLevel))
            return false;

        // Reference equality fails if the position now holds a different or newly created block
        // entity.
        return LoadedBlockAccess.blockEntity(serverLevel, subLevel == null ? null : subLevel.getUniqueId(), position) == target;
    }
}
