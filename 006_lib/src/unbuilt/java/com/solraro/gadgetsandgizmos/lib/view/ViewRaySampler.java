/*
 * Casts a budgeted number of rays along a pose, at most once per server game tick, and keeps the
 * latest rays and the nearest hit for values to publish. sample returns early on the client, on a
 * repeat call in the same tick, or when a positive rate yields no ray this tick, and in each of
 * these cases the previous results stay in place.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Casts a budgeted number of view rays per server tick and exposes the results as graph values. */
public final class ViewRaySampler {
    private final ViewRayBudget budget = new ViewRayBudget();
    private long tick = Long.MIN_VALUE;
    private List<ViewRaycast.Result> rays = List.of();
    /**
     * Before the first sample this reads as a miss at the origin with zero distance.
     */
    private ViewRaycast.Result nearest = ViewRaycast.Result.miss(Vec3.ZERO, 0.0);

    public void sample(Level level, ViewPose pose, double range, double rate, ViewRaycast.Filter filter, UUID scope) {
        if (level == null || level.isClientSide || tick == level.getGameTime()) return;
        tick = level.getGameTime();
        int count = budget.next(tick, rate);
        // For example, a rate of 10 gives 0.5 rays per tick, so every other tick keeps the old
        // results. A rate of zero or less falls through instead and clears the rays.
        if (count == 0 && rate > 0.0) return;
        double length = Double.isFinite(range) ? Math.clamp(range, 0.0, 1_024.0) : 0.0;
        // The default nearest result is a miss at the end of the clamped range, and the closest
        // cast hit replaces it.
        nearest = ViewRaycast.Result.miss(pose.position().add(pose.forward().scale(length)), length);
        List<ViewRaycast.Result> generated = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            ViewRaycast.Result result = ViewRaycast.trace(level, pose, length, filter, null, index, count, scope);
            generated.add(result);
            if (result.hit() && (!nearest.hit() || result.distance() < nearest.distance())) nearest = result;
        }
        rays = List.copyOf(generated);
    }

    public Map<String, GraphValue> values(Level level) {
        // is_sub_level reports whether the nearest result carries a sub-level id. A miss reports
        // the end point of the range as its coordinates.
        return Map.of(
                "ray_cast", GraphValue.list(rays.stream().map(result -> result.details(level)).toList()),
                "hit", GraphValue.bool(nearest.hit()),
                "hit_x", GraphValue.number(nearest.position().x),
                "hit_y", GraphValue.number(nearest.position().y),
                "hit_z", GraphValue.number(nearest.position().z),
                "hit_details", nearest.details(level),
                "is_sub_level", GraphValue.bool(nearest.subLevelId() != null));
    }
}
