/*
 * Client-side placement of sub-level content for rendering. interpolatedPose is a client
 * sub-level's pose at a partial tick (between its last and current tick). worldFrame gives where a
 * point of a sub-level's plot is drawn in the world: its world position, and the sub-level's
 * orientation and scale at that partial tick. A point not on a sub-level (no source given and none
 * containing it) keeps its position with no rotation and unit scale.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Render-time poses of client sub-levels. */
public final class SubLevelClientRenderApi {
    private SubLevelClientRenderApi() {}

    /** Where and how a point is drawn: world position, orientation and scale. */
    public record WorldFrame(Vec3 position, Quaternionf orientation, Vec3 scale) {}

    /** The sub-level's pose at the partial tick. */
    public static Pose3d interpolatedPose(ClientSubLevel subLevel, float partialTick) {
        return subLevel.renderPose(partialTick);
    }

    /**
     * The frame of a plot point. source is the sub-level the point lies on; when null, the
     * sub-level containing the point in the level is used, if any. Client sub-levels are posed at
     * the partial tick, others at their logical pose.
     */
    public static WorldFrame worldFrame(@Nullable Level level, Vec3 point, @Nullable SubLevel source, float partialTick) {
        SubLevel body = source != null ? source : level == null ? null : SableLevelApi.containing(level, point);
        if (body == null) {
            return new WorldFrame(point, new Quaternionf(), new Vec3(1, 1, 1));
        }
        Pose3d pose = body instanceof ClientSubLevel client ? interpolatedPose(client, partialTick) : body.logicalPose();
        Vector3d world = pose.transformPosition(new Vector3d(point.x, point.y, point.z), new Vector3d());
        Vector3dc scale = pose.scale();
        return new WorldFrame(new Vec3(world.x, world.y, world.z), new Quaternionf(pose.orientation()),
                new Vec3(scale.x(), scale.y(), scale.z()));
    }
}
