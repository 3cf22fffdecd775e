/*
 * Works out and caches flat panels on the horizontal faces of a box-shaped multiblock. panels
 * makes one Panel per chosen face, centred on that face, and records the block just inside the
 * face as its owner. Panel.bounds and Panel.contains then size and hit-test each panel at draw
 * time. Results are kept in a shared, size-limited cache guarded by locking on the map itself.
 */
package com.solraro.gadgetsandgizmos.lib.multiblock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MultiblockPanelLayout {
    // Insertion-ordered so the oldest entry is evicted first once full.
    private static final Map<Layout, List<Panel>> CACHE = new LinkedHashMap<>();

    private MultiblockPanelLayout() {}

    public static List<Panel> panels(BlockPos origin, int width, int height, int depth, Direction.Axis width_axis, boolean everySide, boolean low_label) {
        // Sizes below 1 are clamped to 1, so both the key and the layout describe a box at least
        // one block deep on every axis.
        int w = Math.max(1, width), h = Math.max(1, height), d = Math.max(1, depth);
        var key = new Layout(origin.immutable(), w, h, d, width_axis, everySide, low_label);
        synchronized (CACHE) { var prev = CACHE.get(key); if (prev != null) return prev; }
        // With low_label the centre is min(h - 0.5, 1.5): height 1 gives 0.5 and height 4 gives
        // 1.5. Without it the centre is mid-height, for example 2.0 for height 4.
        double centre_y = low_label ? Math.min(h - 0.5D, 1.5D) : h / 2D;
        List<Panel> panels = new ArrayList<>();
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            if (!everySide && facing.getAxis() != width_axis) continue;
            double x = facing == Direction.WEST ? 0D : facing == Direction.EAST ? w : w / 2D;
            double z = facing == Direction.NORTH ? 0D : facing == Direction.SOUTH ? d : d / 2D;
            Vec3 panel_centre = new Vec3(origin.getX() + x, origin.getY() + centre_y, origin.getZ() + z);
            // Step slightly inward from the face to find the block that owns the panel.
            BlockPos originating_block = BlockPos.containing(panel_centre.add(-facing.getStepX() * .01D, 0D, -facing.getStepZ() * .01D));
            panels.add(new Panel(originating_block, panel_centre, facing));
        }
        var result = List.copyOf(panels);
        // The cache is checked again because another thread may have stored this key while the
        // lock was released. The first stored list wins and is returned to every caller.
        synchronized (CACHE) {
            var prev = CACHE.get(key); if (prev != null) return prev;
            if (CACHE.size() >= 2048) CACHE.remove(CACHE.keySet().iterator().next());
            CACHE.put(key, result);
            return result;
        }
    }

    private record Layout(BlockPos origin, int width, int height, int depth, Direction.Axis width_axis, boolean everySide, boolean low_label) {}

    public record Panel(BlockPos owner, Vec3 center, Direction facing) {
        public AABB bounds(double draw_width, double draw_height, double panel_depth) {
            double half_x = facing.getAxis() == Direction.Axis.Z ? draw_width / 2D : panel_depth / 2D;
            double half_z = facing.getAxis() == Direction.Axis.X ? draw_width / 2D : panel_depth / 2D;
            Vec3 surface_centre = center.add(facing.getStepX() * panel_depth / 2D, 0D, facing.getStepZ() * panel_depth / 2D);
            return new AABB(surface_centre.x - half_x, surface_centre.y - draw_height / 2D, surface_centre.z - half_z, surface_centre.x + half_x, surface_centre.y + draw_height / 2D, surface_centre.z + half_z);
        }

        public boolean contains(Vec3 hit, Direction side, double draw_width, double draw_height) {
            if (side != facing) return false;
            Vec3 relative = hit.subtract(center);
            // Projects the offset onto the panel's width direction, giving -x for a NORTH panel
            // and -z for an EAST one. The sign does not matter because only the magnitude is
            // compared.
            double horizontal = relative.x * facing.getStepZ() - relative.z * facing.getStepX();
            return Math.abs(horizontal) <= draw_width / 2D && Math.abs(relative.y) <= draw_height / 2D;
        }
    }
}
