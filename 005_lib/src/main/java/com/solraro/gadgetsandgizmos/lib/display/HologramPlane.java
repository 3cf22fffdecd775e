/*
 * Holds a rectangle in world space as a center, two axes and a size in blocks, and derives what an
 * editor needs from them: canvas pixel sizes, handle positions and grab boxes, ray hits and picks,
 * and new poses after moving, rotating, rolling or resizing. Every change builds a new record, so
 * the compact constructor validates and re-orthonormalizes each result. pickEditTarget tries
 * pickHandle before the surface test, and resize hands snapped results to HologramSnapGrid. Planes
 * persist through toTag and read, while migrateInputs and updateCanvas keep the owning NBT in
 * step.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** An immutable hologram canvas plane in world space. */
public record HologramPlane(Vec3 center, Vec3 right, Vec3 up, double width, double height) {
    /**
     * isCorner counts every value that is neither MOVE nor an edge, so a new constant would be
     * treated as a corner unless isEdge lists it.
     */
    public enum Handle { MOVE, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_RIGHT, TOP_LEFT, LEFT_EDGE, RIGHT_EDGE, TOP_EDGE, BOTTOM_EDGE;
        public boolean isEdge() { return this == LEFT_EDGE || this == RIGHT_EDGE || this == TOP_EDGE || this == BOTTOM_EDGE; }
        public boolean isCorner() { return this != MOVE && !isEdge(); }
    }
    /** Ray hit result; x and y are measured from this plane's top-left, 0..1 across the plane. */
    public record Hit(double distance, double x, double y) {
        public boolean inside() { return x >= 0 && x <= 1 && y >= 0 && y <= 1; }
    }
    public record Pick(Handle handle, double distance) {}

    public static final String TAG = "HologramPlanes";
    /** Canvas pixels per block. */
    public static final int PIXELS_PER_BLOCK = 96;
    /** Canvas side for a one-block plane. */
    public static final int DEFAULT_PIXELS = PIXELS_PER_BLOCK;
    public static final double MIN_SIZE = 0.125D;
    public static final double MAX_SIZE = 64.0D;
    public static final double MAX_OFFSET = 32.0D;
    /**
     * 96 × 64 = 6144, the largest side canvasWidth or canvasHeight can return for a valid plane.
     */
    public static final int MAX_PIXELS = (int) (PIXELS_PER_BLOCK * MAX_SIZE);
    public static final double CORNER_RADIUS = 0.055D;
    public static final double MOVE_RADIUS = 0.14D;
    public static final Set<String> LEGACY_INPUTS = Set.of("target", "offset_x", "offset_y",
            "offset_z", "size_x", "size_y", "projection_rotation");

    public HologramPlane {
        // Rejects null or non-finite vectors, a near-zero right axis and sizes outside
        // MIN_SIZE..MAX_SIZE; read turns this exception into null.
        if (!finite(center) || !finite(right) || !finite(up) || right.lengthSqr() < 1.0e-12
                || !Double.isFinite(width) || !Double.isFinite(height) || width < MIN_SIZE
                || height < MIN_SIZE || width > MAX_SIZE || height > MAX_SIZE)
            throw new IllegalArgumentException("Invalid hologram plane");
        right = right.normalize();
        // Removes up's component along the unit right axis, so any up not parallel to right is
        // accepted: right (2,0,0) and up (1,1,0) become (1,0,0) and (0,1,0).
        up = up.subtract(right.scale(up.dot(right)));
        if (up.lengthSqr() < 1.0e-12) throw new IllegalArgumentException("Hologram plane axes must be independent");
        up = up.normalize();
    }

    /** Removes legacy placement inputs once. Returns whether the data changed. */
    public static boolean migrateInputs(CompoundTag data) {
        // Once the flag is set, later calls leave data untouched and return false, so the removals
        // run only once per compound.
        if (data.getBoolean("FreeHologramPlane")) return false;
        for (String key : List.of("Defaults", "DynamicInputs", "InputLabels", "InputOptions", "HudFieldLabels"))
            LEGACY_INPUTS.forEach(data.getCompound(key)::remove);
        data.remove("TargetData"); data.putBoolean("FreeHologramPlane", true); return true;
    }

    /** A one-block default above the block, its right axis clockwise of the facing. */
    public static HologramPlane above(Direction facing) {
        // (0.5, 1.5, 0.5) is the middle of the space one block above a block whose minimum corner
        // is the origin; up is always +Y.
        return new HologramPlane(new Vec3(0.5D, 1.5D, 0.5D), Vec3.atLowerCornerOf(facing.getClockWise().getNormal()), new Vec3(0, 1, 0), 1, 1);
    }

    /** Canvas pixels are rounded up at PIXELS_PER_BLOCK. */
    public int canvasWidth() { return (int) Math.ceil(width * PIXELS_PER_BLOCK - 1.0e-7D); }
    /**
     * Subtracting 1e-7 before ceil stops rounding error just above a whole count from adding a
     * pixel: height 1 gives 96, height 1.01 gives ceil(96.96) = 97.
     */
    public int canvasHeight() { return (int) Math.ceil(height * PIXELS_PER_BLOCK - 1.0e-7D); }
    /**
     * The first two arguments are minus half the unrounded pixel extents, -48 and -48 for a
     * one-block plane; the rounded size fills both size pairs.
     */
    public WidgetCanvasProjection.Layout canvasLayout() { return new WidgetCanvasProjection.Layout(-width * PIXELS_PER_BLOCK / 2.0D, -height * PIXELS_PER_BLOCK / 2.0D, 0.0D, canvasWidth(), canvasHeight(), canvasWidth(), canvasHeight(), 0.0D); }
    /**
     * Uses unrounded extents, so a hit at (0.5, 0.25) on a 2 × 1 plane maps to (96, 24).
     */
    public DisplayWidgetProjection.Point canvasPoint(Hit hit) { return new DisplayWidgetProjection.Point(hit.x() * width * PIXELS_PER_BLOCK, hit.y() * height * PIXELS_PER_BLOCK); }

    /** Writes the current canvas size. Returns whether NBT changed. */
    public boolean updateCanvas(CompoundTag data) {
        int w = canvasWidth(), h = canvasHeight();
        // Writes nothing when both values already match, so true means the tag really changed.
        if (data.getInt("WidgetWidth") == w && data.getInt("WidgetHeight") == h) return false;
        data.putInt("WidgetWidth", w); data.putInt("WidgetHeight", h); return true;
    }

    public Vec3 normal() { return right.cross(up); }
    /**
     * A 0.125-block plane gets 0.015; planes of about half a block or more get the full 0.055.
     */
    public double cornerRadius() { return Math.min(CORNER_RADIUS, Math.min(width, height) * 0.12D); }
    public double moveRadius() { return Math.min(MOVE_RADIUS, Math.min(width, height) * 0.23D); }
    /** u=0..1 from left to right, v=0..1 from top to bottom. */
    public Vec3 point(double u, double v) { return center.add(right.scale((u - 0.5D) * width)).add(up.scale((0.5D - v) * height)); }
    /**
     * v grows downward, so TOP handles use v = 0.
     */
    public Vec3 corner(Handle handle) {
        return switch (handle) {
            case MOVE -> center;
            case TOP_LEFT -> point(0, 0); case TOP_RIGHT -> point(1, 0);
            case BOTTOM_LEFT -> point(0, 1); case BOTTOM_RIGHT -> point(1, 1);
            case LEFT_EDGE -> point(0, .5D); case RIGHT_EDGE -> point(1, .5D);
            case TOP_EDGE -> point(.5D, 0); case BOTTOM_EDGE -> point(.5D, 1);
        };
    }
    /** Half extents of a handle's grab box in plane space (right, up, normal). */
    public Vec3 handleHalfExtents(Handle handle) {
        if (handle == Handle.MOVE) return new Vec3(moveRadius(), moveRadius(), moveRadius());
        if (handle.isCorner()) return new Vec3(cornerRadius(), cornerRadius(), cornerRadius());
        // On a one-block plane edge slabs are 0.025 thick and 0.22 long; smaller planes shrink
        // them to 6% and 22% of the relevant side. Left and right edges run along up.
        double thickness = Math.min(0.025D, Math.min(width, height) * 0.06D);
        boolean vertical = handle == Handle.LEFT_EDGE || handle == Handle.RIGHT_EDGE;
        double length = Math.min(0.22D, (vertical ? height : width) * 0.22D);
        return vertical ? new Vec3(thickness, length, thickness) : new Vec3(length, thickness, thickness);
    }

    /** Same size and orientation as this plane, relocated to a new center. */
    public HologramPlane at(Vec3 next) {
        return new HologramPlane(next, right, up, width, height);
    }

    /**
     * Within radius the plane is returned as is; otherwise the center slides toward source onto
     * the sphere: source at origin, radius 2, center (4,0,0) becomes (2,0,0).
     */
    public HologramPlane clampCenter(Vec3 source, double radius) {
        Vec3 relative = center.subtract(source);
        if (relative.lengthSqr() <= radius * radius) return this;
        return at(source.add(relative.normalize().scale(radius)));
    }

    /**
     * Entries that fail read stay as stored; every valid entry is rewritten, moved or not, in
     * toTag's form.
     */
    public static void clampSavedCenters(CompoundTag placements, Vec3 source, double radius) {
        for (String key : placements.getAllKeys()) {
            HologramPlane plane = HologramPlane.read(placements.getCompound(key));
            if (plane != null) placements.put(key, plane.clampCenter(source, radius).toTag());
        }
    }

    /** Rotation from the plane basis (right, up, normal) to world space. */
    public Quaterniondc orientation() {
        Vec3 z = normal();
        Matrix3d basis = new Matrix3d().setColumn(0, vector(right)).setColumn(1, vector(up)).setColumn(2, vector(z));
        // setFromNormalized expects an orthonormal matrix, which the constructor guarantees.
        return new Quaterniond().setFromNormalized(basis);
    }

    /** Maps the center with one operator and the axes with another. */
    public HologramPlane transform(UnaryOperator<Vec3> point, UnaryOperator<Vec3> vector) {
        // The result passes the constructor again, so scaling or shearing vector operators are
        // re-orthonormalized, and one that makes the axes parallel throws.
        return new HologramPlane(point.apply(center), vector.apply(right), vector.apply(up), width, height);
    }

    public HologramPlane rotate(Quaterniondc delta, Vec3 newCenter) {
        return new HologramPlane(newCenter, rotateVector(delta, right), rotateVector(delta, up), width, height);
    }

    public HologramPlane roll(double degrees) {
        // By the right-hand rule a positive angle turns right toward up; the center stays fixed.
        return rotate(new Quaterniond().rotationAxis(Math.toRadians(degrees), normal().x, normal().y, normal().z), center);
    }

    /** A corner-anchored scale. Invalid or tiny collapses are rejected at the old pose. */
    public HologramPlane resize(Handle handle, Vec3 target) { return resize(handle, target, false); }
    public HologramPlane resize(Handle handle, Vec3 target, boolean snap) {
        if (handle == Handle.MOVE) throw new IllegalArgumentException("A move handle cannot resize a plane");
        // Resizes to the grid-snapped target, then snaps pose and size and shifts the plane so the
        // dragged handle sits on the snapped target.
        if (snap) return HologramSnapGrid.snapHandle(resize(handle, HologramSnapGrid.snap(target), false), handle, target);
        if (handle.isEdge()) return resizeEdge(handle, target);
        // sx and sy mark the dragged corner's side, making fixed the opposite corner: TOP_RIGHT
        // gives (1, 1) and anchors the bottom-left.
        double sx = handle == Handle.BOTTOM_LEFT || handle == Handle.TOP_LEFT ? -1 : 1;
        double sy = handle == Handle.BOTTOM_LEFT || handle == Handle.BOTTOM_RIGHT ? -1 : 1;
        Vec3 fixed = center.subtract(right.scale(sx * width / 2.0D)).subtract(up.scale(sy * height / 2.0D));
        Vec3 offset = target.subtract(fixed);
        Vec3 planarOffset = offset.subtract(normal().scale(offset.dot(normal())));
        // A target at the fixed corner, or straight out along the normal from it, gives no
        // in-plane direction, so the pose is kept.
        if (planarOffset.lengthSqr() < 1.0e-10D || offset.lengthSqr() < 1.0e-10D) return this;
        // Tilts the plane about an in-plane axis through the fixed corner until the target lies in
        // it, so depth in the drag pitches the plane.
        Quaterniond tilt = new Quaterniond().rotationTo(vector(planarOffset.normalize()), vector(offset.normalize()));
        Vec3 nextRight = rotateVector(tilt, right), nextUp = rotateVector(tilt, up);
        // A target past the fixed corner gives a negative extent that clamps to MIN_SIZE, so
        // corner drags never flip the plane. A 1×1 plane at the origin dragged by TOP_RIGHT to
        // (1,1,0) becomes 1.5×1.5 centered at (0.25,0.25,0).
        double nextWidth = Math.clamp(sx * offset.dot(nextRight), MIN_SIZE, MAX_SIZE);
        double nextHeight = Math.clamp(sy * offset.dot(nextUp), MIN_SIZE, MAX_SIZE);
        Vec3 nextCenter = fixed.add(nextRight.scale(sx * nextWidth / 2.0D)).add(nextUp.scale(sy * nextHeight / 2.0D));
        return new HologramPlane(nextCenter, nextRight, nextUp, nextWidth, nextHeight);
    }
    /** Resizes one side while keeping the opposite edge in place; the plane may tilt about that edge. */
    private HologramPlane resizeEdge(Handle handle, Vec3 target) {
        // horizontal means LEFT or RIGHT, which change width; sign is -1 on the axis's negative
        // side, so fixed is the opposite edge's midpoint.
        boolean horizontal = handle == Handle.LEFT_EDGE || handle == Handle.RIGHT_EDGE;
        double sign = handle == Handle.LEFT_EDGE || handle == Handle.BOTTOM_EDGE ? -1.0D : 1.0D;
        Vec3 axis = horizontal ? right : up;
        Vec3 fixedAxis = horizontal ? up : right;
        double currentLength = horizontal ? width : height;
        Vec3 fixed = center.subtract(axis.scale(sign * currentLength / 2.0D));
        Vec3 offset = target.subtract(fixed);
        // Drops the part along the kept axis, so the target sets only length and tilt within the
        // resized axis and the normal.
        offset = offset.subtract(fixedAxis.scale(offset.dot(fixedAxis)));
        if (offset.lengthSqr() < 1.0e-10D) return this;
        // atan2 covers every direction, so a target behind the fixed edge gives a pitch near π and
        // folds the plane over, reversing the resized axis instead of clamping.
        double pitch = Math.atan2(offset.dot(normal()), offset.dot(axis.scale(sign)));
        Vec3 nextAxis = axis.scale(sign * Math.cos(pitch)).add(normal().scale(Math.sin(pitch)));
        // offset lies along nextAxis, so this is its full length: RIGHT_EDGE of a 1×1 origin plane
        // dragged to (1,0,0) gives width 1.5, center (0.25,0,0).
        double next = Math.clamp(offset.dot(nextAxis), MIN_SIZE, MAX_SIZE);
        // Applying sign again restores the axis orientation for left and bottom edges, whose
        // outward direction is the negated axis.
        Vec3 nextDirection = nextAxis.scale(sign);
        Vec3 nextCenter = fixed.add(nextAxis.scale(next / 2.0D));
        return horizontal ? new HologramPlane(nextCenter, nextDirection, up, next, height)
                : new HologramPlane(nextCenter, right, nextDirection, width, next);
    }

    /** Ray hit on the plane, with its distance and plane coordinates; the hit may lie outside the rectangle. */
    @Nullable public Hit intersect(Vec3 origin, Vec3 direction, double reach) {
        double denominator = direction.dot(normal());
        if (Math.abs(denominator) < 1.0e-9D) return null;
        // This is the ray parameter, equal to world distance only for a unit direction.
        double distance = center.subtract(origin).dot(normal()) / denominator;
        if (!Double.isFinite(distance) || distance < 0.0D || distance > reach) return null;
        Vec3 relative = origin.add(direction.scale(distance)).subtract(center);
        // The center maps to (0.5, 0.5) and the top-left corner to (0, 0).
        return new Hit(distance, 0.5D + relative.dot(right) / width, 0.5D - relative.dot(up) / height);
    }

    /** Nearest handle along the ray; the move handle is tried only when no other handle matched. */
    @Nullable public Pick pickHandle(Vec3 origin, Vec3 direction, double reach) {
        Pick best = null;
        // Corners precede edges, and only a strictly closer hit replaces best, so ties keep the
        // earlier handle.
        for (Handle handle : List.of(Handle.BOTTOM_LEFT, Handle.BOTTOM_RIGHT, Handle.TOP_RIGHT,
                Handle.TOP_LEFT, Handle.LEFT_EDGE, Handle.RIGHT_EDGE, Handle.TOP_EDGE, Handle.BOTTOM_EDGE, Handle.MOVE)) {
            if (handle == Handle.MOVE && best != null) break;
            Vec3 sourceRelative = origin.subtract(corner(handle));
            // Puts origin and direction in the handle's orthonormal frame so the grab box is
            // axis-aligned and distances keep their scale.
            Vec3 source = new Vec3(sourceRelative.dot(right), sourceRelative.dot(up), sourceRelative.dot(normal()));
            Vec3 aimed = new Vec3(direction.dot(right), direction.dot(up), direction.dot(normal()));
            // Resize boxes are enlarged 1.6 times; the move box keeps its size.
            Vec3 halfExtents = handleHalfExtents(handle).scale(handle == Handle.MOVE ? 1.0D : 1.6D);
            AABB grab = new AABB(-halfExtents.x, -halfExtents.y, -halfExtents.z, halfExtents.x, halfExtents.y, halfExtents.z);
            Optional<Vec3> hit = grab.clip(source, source.add(aimed.scale(reach)));
            if (hit.isEmpty()) continue;
            double distance = hit.get().distanceTo(source);
            if (best == null || distance < best.distance()) best = new Pick(handle, distance);
        }
        return best;
    }

    /** Falls back to moving the plane when no handle is hit but the ray hits the plane's surface. */
    @Nullable public Pick pickEditTarget(Vec3 origin, Vec3 direction, double reach) {
        Pick handle = pickHandle(origin, direction, reach);
        if (handle != null) return handle;
        Hit surface = intersect(origin, direction, reach);
        // A hit on the plane outside the rectangle returns null.
        return surface != null && surface.inside() ? new Pick(Handle.MOVE, surface.distance()) : null;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag(); put(tag, "Center", center); put(tag, "Right", right); put(tag, "Up", up);
        tag.putDouble("Width", width); tag.putDouble("Height", height); return tag;
    }

    /**
     * Missing fields read as zero and fail validation, so a partial tag gives null.
     */
    @Nullable public static HologramPlane read(CompoundTag tag) {
        try {
            return new HologramPlane(get(tag, "Center"), get(tag, "Right"), get(tag, "Up"),
                    tag.getDouble("Width"), tag.getDouble("Height"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static Vec3 rotateVector(Quaterniondc rotation, Vec3 value) {
        Vector3d rotated = rotation.transform(vector(value));
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    private static Vector3d vector(Vec3 value) { return new Vector3d(value.x, value.y, value.z); }
    private static boolean finite(Vec3 value) { return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z); }
    private static void put(CompoundTag tag, String name, Vec3 value) { CompoundTag child = new CompoundTag(); child.putDouble("X", value.x); child.putDouble("Y", value.y); child.putDouble("Z", value.z); tag.put(name, child); }
    private static Vec3 get(CompoundTag tag, String name) { CompoundTag child = tag.getCompound(name); return new Vec3(child.getDouble("X"), child.getDouble("Y"), child.getDouble("Z")); }
}
