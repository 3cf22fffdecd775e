/*
 * Computes the geometry of a scissor linkage whose sectionCount sections share extension blocks of
 * length: each section's length, the diamond half-width, each section's distance from the head,
 * the rod scale and per-block collision shapes. cellShape picks the section nearest a given cell
 * and builds its two arm boxes with armShape in a frame whose local up is +Y. It then rotates them
 * so that up points along the facing and clips the result to one block. The validating
 * constructors guarantee at least one section and finite, nonnegative dimensions for every method.
 */
package com.solraro.gadgetsandgizmos.lib.geometry;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Continuous geometry relationship between a scissor linkage and its rod segments. */
public record ScissorLinkageLayout(int sectionCount, double extension) {
    /** Rod measurements expressed in block units relative to a section center. */
    public record Profile(
            double headOffset,
            double lateralOffset,
            double radius,
            double minScale,
            double maxScale) {
        /**
         * Rejects non-finite values, a radius or minScale of zero or less, and maxScale below
         * minScale, so the interpolation in modelScale always stays positive.
         */
        public Profile {
            if (!Double.isFinite(headOffset)
                    || !Double.isFinite(lateralOffset)
                    || !Double.isFinite(radius)
                    || !Double.isFinite(minScale)
                    || !Double.isFinite(maxScale)
                    || radius <= 0
                    || minScale <= 0
                    || maxScale < minScale) {
                throw new IllegalArgumentException(
                        "Finite offsets and positive rod dimensions are required");
            }
        }
    }

    public ScissorLinkageLayout {
        if (sectionCount < 1 || !Double.isFinite(extension) || extension < 0) {
            throw new IllegalArgumentException(
                    "A positive section count and finite nonnegative span are required");
        }
    }

    public double sectionLength() {
        // For example, 3 sections over 1.5 blocks gives 0.5 per section.
        return extension / sectionCount;
    }

    /** Shared half-span of each diamond shape. */
    public double sideSpan() {
        var length = sectionLength();
        // Each arm is treated as one block long, so the side span is sqrt(1 - length²): 0.5 gives
        // about 0.866. A section length of 1 or more clamps the span to 0, leaving the arms
        // upright.
        return Math.sqrt(Math.max(0, 1 - (length * length)));
    }

    /** Center distance from the head block, measured in block units. */
    public double distanceFromHead(int index) {
        if (index < 0 || index >= sectionCount) throw new IndexOutOfBoundsException(index);
        // Centers are counted back from the far end of the extension. With extension 1.5 and 3
        // sections, index 0 lies at 1.25 and index 2 at 0.25.
        return extension - ((index + 0.5) * sectionLength());
    }

    public int cellForSection(int index) {
        // Rounds to the nearest whole block but never below 1, so a section centered at 0.25
        // rounds to 0 and still lands in cell 1.
        return Math.max(1, (int) Math.round(distanceFromHead(index)));
    }

    /** Rod scale grows with section length and stretches further once sections exceed one block. */
    public double modelScale(Profile profile) {
        var length = sectionLength();
        // Interpolates between minScale and maxScale by the section length up to 1, then
        // multiplies by any length beyond 1. For example, with min 0.5 and max 1.0, a length of
        // 0.5 gives 0.75 and a length of 2 gives 2.0.
        return (profile.minScale()
                        + ((profile.maxScale() - profile.minScale()) * Math.min(1, length)))
                * Math.max(1, length);
    }

    /** Collision shape of one cell, rotated to the given facing and clipped to the block. */
    public VoxelShape cellShape(Direction facing, int cell, Profile profile) {
        // A nearly retracted linkage, or a cell index below 1, has no collision.
        if (extension <= 0.001 || cell < 1) return Shapes.empty();
        var section = -1;
        var closestDistance = Double.POSITIVE_INFINITY;
        // Several sections can round to the same cell; the one whose center is closest to the cell
        // index wins, and on a tie the lower index is kept.
        for (var index = 0; index < sectionCount; index++) {
            if (cellForSection(index) != cell) continue;
            var distance = Math.abs(cell - distanceFromHead(index));
            if (distance < closestDistance) {
                closestDistance = distance;
                section = index;
            }
        }
        if (section < 0) return Shapes.empty();

        // The part of the cell not yet reached by the extension is clipped away.
        var visibleTop = cell + 1 - extension;
        // For example, cell 1 with extension 0.5 gives 1.5, so the cell is empty. Extension 1.5
        // gives 0.5, so the lower half of the cell is cut away.
        if (visibleTop >= 0.99999) return Shapes.empty();
        // The section center is offset from the cell's own position and then shifted by the
        // profile's head offset. For example, cell 1 holding a section at distance 1.25 gives
        // -0.25 plus headOffset.
        var centerY = (cell - distanceFromHead(section)) + profile.headOffset();
        var local = Shapes.or(
                armShape(centerY, false, visibleTop, profile),
                armShape(centerY, true, visibleTop, profile));
        // Builds the shortest rotation that turns +Y onto the facing vector, so the linkage's
        // local up axis points along the facing.
        var globalRotation =
                new Quaterniond()
                        .rotationTo(
                                new Vector3d(0, 1, 0),
                                new Vector3d(
                                        facing.getStepX(), facing.getStepY(), facing.getStepZ()));
        // After turning about the block center, the arms are intersected with a full block, so any
        // part reaching into a neighboring block is cut off.
        var clippedToCell =
                Shapes.join(
                        com.solraro.gadgetsandgizmos.lib.geometry.VoxelShapeTransforms.rotate(
                                local, globalRotation, new Vec3(0.5, 0.5, 0.5)),
                        Shapes.block(),
                        BooleanOp.AND);
        return clippedToCell.optimize();
    }

    /**
     * Builds the axis-aligned bounds of one rod. The rod runs along the normalized (±sideSpan,
     * sectionLength) direction with half-length modelScale / 2, padded by the radius on every
     * side. The reversed arm mirrors the direction and is shifted by -lateralOffset. The lower
     * face is raised to the visible top, so clipping can leave only part of the rod.
     */
    private VoxelShape armShape(
            double centerY, boolean reversed, double visibleTop, Profile profile) {
        var direction =
                new Vector3d(reversed ? -sideSpan() : sideSpan(), sectionLength(), 0).normalize();
        var halfLength = modelScale(profile) * 0.5;
        var centerX = reversed ? -profile.lateralOffset() : 0;
        var minX = 0.5 + centerX - (Math.abs(direction.x) * halfLength) - profile.radius();
        var maxX = 0.5 + centerX + (Math.abs(direction.x) * halfLength) + profile.radius();
        var visibleMin = Math.clamp(visibleTop, 0, 1);
        var minY =
                Math.max(
                        0.5 + centerY - (direction.y * halfLength) - profile.radius(),
                        visibleMin);
        var maxY = 0.5 + centerY + (direction.y * halfLength) + profile.radius();
        // Returns empty when clipping leaves almost no height.
        if (maxY - minY <= 0.00001) return Shapes.empty();
        return Shapes.create(
                new AABB(
                        minX,
                        minY,
                        0.5 - profile.radius(),
                        maxX,
                        maxY,
                        0.5 + profile.radius()));
    }
}
