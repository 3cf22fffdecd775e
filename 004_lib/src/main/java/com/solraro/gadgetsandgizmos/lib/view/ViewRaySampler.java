/*
 * Casts a fan of rays from a view pose at most once per game tick on the server, keeping every
 * result plus the nearest hit, and turns them into graph values on request. sample refreshes the
 * shared fields and values only reads them, so values returns the last refreshed data until sample
 * runs again.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** Mutable, server-only ray sampler state, refreshed at most once per game tick. */
public final class ViewRaySampler {
    private final ViewRayBudget budget = new ViewRayBudget();
    private long tick = Long.MIN_VALUE;
    private List<ViewRaycast.Result> rays = List.of();
    private ViewRaycast.Result nearest = ViewRaycast.Result.miss(Vec3.ZERO, 0D);
    private ViewPose lens = new ViewPose(Vec3.ZERO, new Quaterniond(), 70D);
    private double range;

    public void sample(Level level, ViewPose pose, double length, double rate,
                       ViewRaycast.Filter filter, UUID ignored) {
        if (level == null || level.isClientSide || tick == level.getGameTime()) return;
        tick = level.getGameTime();
        lens = pose;
        // Non-finite lengths become 0 and the rest are clamped: for example, 2000 gives 1024 and
        // -5 gives 0.
        range = Double.isFinite(length) ? Math.clamp(length, 0D, 1024D) : 0D;
        int count = budget.next(tick, rate);
        // If the budget gives no rays, the previous rays and nearest hit stay, though lens and
        // range are already updated. A non-positive rate falls through and leaves zero rays and a
        // miss.
        if (count == 0 && rate > 0D) return;
        var max = Double.isFinite(length) ? Math.clamp(length, 0D, 1024D) : 0D;
        nearest = ViewRaycast.Result.miss(pose.position().add(pose.forward().scale(max)), max);
        var sampled = new ArrayList<ViewRaycast.Result>();
        for (int i = 0; i < count; i++) {
            var hit = ViewRaycast.trace(level, pose, max, filter, null, i, count, ignored);
            sampled.add(hit);
            // Only a strictly closer hit replaces it, so at equal distances the earlier ray is
            // kept.
            if (hit.hit() && (!nearest.hit() || hit.distance() < nearest.distance())) nearest = hit;
        }
        rays = List.copyOf(sampled);
    }

    public Map<String, GraphValue> values(Level level) {
        var values = new LinkedHashMap<>(nearest.values(level, lens, range));
        // This key is written after the nearest-hit values, so it replaces any entry of the same
        // name.
        values.put("ray_cast", GraphValue.list(rays.stream().map(hit -> hit.details(level, lens, range)).toList()));
        return Map.copyOf(values);
    }
}
