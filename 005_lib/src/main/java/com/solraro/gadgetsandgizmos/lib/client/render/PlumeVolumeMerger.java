/*
 * Cuts down how many plume volumes must be drawn by joining volumes whose geometry, spans and
 * materials line up. coalesce chains two end-to-end single-source trail segments into one longer
 * segment. mergeNozzleGrids finds square grids of parallel neighbours and folds each grid into one
 * volume. merge runs up to three greedy passes that bucket volumes in a uniform spatial hash and
 * fold each volume into the first compatible nearby group. All folding goes through combine, which
 * either widens a shared cross-section or keeps a list of density fields inside one oriented box,
 * and a Materials callback decides compatibility and blending.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** Merges compatible plume volumes into fewer, larger ones. */
public final class PlumeVolumeMerger {

    /**
     * Upper bound on how many original volumes one volume may stand for and on how many fields it
     * may hold. The record constructor rejects anything above it, and combine refuses joins that
     * would exceed it.
     */
    private static final int MAX_SOURCES = 16;
    /**
     * Caps how many neighbouring candidates one volume tests before the search gives up, so a
     * dense cluster costs at most this many join attempts per volume.
     */
    private static final int MAX_CANDIDATES = 48;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PlumeVolumeMerger() {
    }

    /**
     * A segment from `from` to `to` with an elliptical cross-section of radiusX by radiusY. start
     * and end are scalar bounds that must agree for a join and are then blended. weight is a
     * budget summed on merge that also sets blend shares. sources counts the originals folded in,
     * and fields lists the density segments inside.
     */
    public record Volume<T>(Vec3 from, Vec3 to, float radiusX, float radiusY, float start, float end,
                            float opacity, float weight, int sources, T material, List<Field> fields) {

        /**
         * Gives the volume one density field covering exactly its own segment, radii, span and
         * opacity, which is the form of every unmerged input.
         */
        public Volume(Vec3 from, Vec3 to, float radiusX, float radiusY, float start, float end,
                      float opacity, float weight, int sources, T material) {
            this(from, to, radiusX, radiusY, start, end, opacity, weight, sources, material,
                    List.of(new Field(from, to, radiusX, radiusY, start, end, opacity)));
        }

        public Volume {
            // Summing the components lets one isFinite call catch any NaN or infinity, because a
            // single non-finite addend makes the whole sum non-finite. start, end and opacity may
            // be zero or negative; only the radii and weight must be positive.
            if (from == null || to == null || !Double.isFinite(from.x + from.y + from.z
                    + to.x + to.y + to.z) || !Float.isFinite(radiusX + radiusY + start + end
                    + opacity + weight) || radiusX <= 0 || radiusY <= 0 || weight <= 0
                    || sources < 1 || sources > MAX_SOURCES) {
                throw new IllegalArgumentException(
                        "A plume volume needs finite geometry and a bounded source count");
            }
            // The list is copied, so later changes to the caller's list cannot reach the volume. A
            // null list or a null element makes List.copyOf throw NullPointerException rather than
            // the IllegalArgumentException used below.
            fields = List.copyOf(fields);
            if (fields.isEmpty() || fields.size() > MAX_SOURCES) {
                throw new IllegalArgumentException("A bounded density field is required");
            }
        }
    }

    /** A density field segment with an elliptical cross-section. */
    public record Field(Vec3 from, Vec3 to, float radiusX, float radiusY,
                        float start, float end, float opacity) {

        /**
         * Unit direction of the field. combineFields treats an axis whose squared length is under
         * 0.5 as a degenerate segment.
         */
        public Vec3 axis() {
            return to.subtract(from).normalize();
        }

        /**
         * Expresses a world point in the field's own frame: x along side(axis), y along axis ×
         * side, and z as distance along the axis from `from`. Example: for a field from (0,0,0) to
         * (0,0,2) the axis is (0,0,1), sideX is (1,0,0) and sideY is (0,1,0), so world (0.5,0.2,1)
         * maps to (0.5,0.2,1).
         */
        public Vec3 localPosition(Vec3 world) {
            Vec3 axis = axis();
            Vec3 sideX = PlumeVolumeMerger.side(axis);
            Vec3 sideY = axis.cross(sideX);
            Vec3 delta = world.subtract(from);
            return new Vec3(delta.dot(sideX), delta.dot(sideY), delta.dot(axis));
        }
    }

    /**
     * Keeps material rules out of the merger. compatible gates every grid and pass join. mix
     * blends two materials, and the merger always passes weight × opacity as the weights.
     * spatialFields selects the field-keeping path in combine and the segment-wide hash footprint
     * in mergePass.
     */
    public interface Materials<T> {
        boolean compatible(T a, T b);

        T mix(T a, T b, float weightA, float weightB);

        default boolean spatialFields(T material) {
            // With this default every material joins only through combineParallel.
            return false;
        }

        /** Returns the material for joining adjacent trail volumes, or null when they should stay apart. */
        default T trailMaterial(T first, T second, float firstEnd) {
            // By default only equal materials join, and the first is kept. firstEnd is ignored
            // here.
            return Objects.equals(first, second) ? first : null;
        }
    }

    /**
     * Joins only when both materials are equal, and the result keeps the first's material. A null
     * result means the two segments stay separate.
     */
    public static <T> Volume<T> coalesce(Volume<T> first, Volume<T> second) {
        if (!Objects.equals(first.material(), second.material())) {
            return null;
        }
        return coalesce(first, second, first.material());
    }

    /**
     * Lets the material callback pick the joined material; a null from it refuses the join before
     * any geometry is checked.
     */
    public static <T> Volume<T> coalesce(Volume<T> first, Volume<T> second, Materials<T> materials) {
        T material = materials.trailMaterial(first.material(), second.material(), first.end());
        return material == null ? null : coalesce(first, second, material);
    }

    private static <T> Volume<T> coalesce(Volume<T> first, Volume<T> second, T material) {
        // Strict gate: both radii must be exactly equal and both volumes single-source. The second
        // must start where the first ends, within a squared gap of 1e-10. Opacities must differ by
        // less than 0.004, and the first's end value must meet the second's start within 0.001.
        if (first.radiusX() != second.radiusX() || first.radiusY() != second.radiusY()
                || first.sources() != 1 || second.sources() != 1
                || first.to().distanceToSqr(second.from()) > 1.0e-10
                || Math.abs(first.opacity() - second.opacity()) >= 0.004f
                || Math.abs(first.end() - second.start()) > 0.001f) {
            return null;
        }

        Vec3 axis = first.to().subtract(first.from());
        Vec3 nextAxis = second.to().subtract(second.from());
        double firstLength = axis.length();
        double nextLength = nextAxis.length();
        double firstSpan = first.end() - first.start();
        double nextSpan = second.end() - second.start();
        // Rejects near-zero segments and empty or reversed spans. The directions must be almost
        // identical: the cosine between them must exceed 0.99999.
        if (firstLength <= 1.0e-4 || nextLength <= 1.0e-4
                || firstSpan <= 0 || nextSpan <= 0
                || axis.dot(nextAxis) / (firstLength * nextLength) <= 0.99999) {
            return null;
        }
        double scale = firstLength + nextLength;
        // Requires the same span per unit length on both sides, compared by cross-multiplying
        // instead of dividing. Example: lengths 2 and 1 with spans 0.2 and 0.1 give |2·0.1 −
        // 1·0.2| = 0, which is accepted. Spans 0.2 and 0.2 give 0.2, well above a tolerance near
        // 0.03·0.2·0.2 = 0.0012, so they are rejected. The ulp terms grow with length to absorb
        // float rounding in start and end.
        double tolerance = 0.03 * firstSpan * nextSpan + scale * (Math.ulp(first.start())
                + 2.0 * Math.ulp(first.end()) + Math.ulp(second.end()));
        if (Math.abs(firstLength * nextSpan - nextLength * firstSpan) >= tolerance) {
            return null;
        }

        // Length-weighted opacity: 0.5 over length 2 and 0.8 over length 1 gives (1.0 + 0.8) / 3 =
        // 0.6. The weight stays the first's and sources stays 1, so the result can coalesce again
        // with the next segment in a chain.
        float opacity = (float) ((first.opacity() * firstLength + second.opacity() * nextLength) / scale);
        return new Volume<>(first.from(), second.to(), first.radiusX(), first.radiusY(),
                first.start(), second.end(), opacity, first.weight(), 1, material);
    }

    /** Merges square 3x3 or 2x2 grids of parallel single-source volumes; a 3x3 grid may lack its centre. */
    public static <T> List<Volume<T>> mergeNozzleGrids(List<Volume<T>> volumes, Materials<T> materials) {
        // Fewer than four volumes cannot form even a 2x2 grid, so the input is returned as an
        // immutable copy.
        if (volumes.size() < 4) return List.copyOf(volumes);
        double cellSize = 1.0;
        // The cell size is at least 1 and at least the widest diameter of any volume. Each search
        // below looks at a point's cell and its 26 neighbours.
        for (Volume<T> volume : volumes) cellSize = Math.max(cellSize, Math.max(volume.radiusX(), volume.radiusY()) * 2.0f);
        // Buckets volume indices by the cell that contains their `from` point.
        Map<Cell, List<Integer>> cells = new HashMap<>();
        for (int i = 0; i < volumes.size(); i++) {
            Vec3 from = volumes.get(i).from();
            cells.computeIfAbsent(new Cell(cell(from.x, cellSize), cell(from.y, cellSize), cell(from.z, cellSize)),
                    ignored -> new ArrayList<>()).add(i);
        }
        // used marks indices absorbed into a grid. consumed maps each grid's first index to its
        // merged volume, so the output can place the result at that position.
        boolean[] used = new boolean[volumes.size()];
        // One mutable Cell is reused as the lookup key for every probe to avoid allocating a key
        // per probe. It is only passed to get and never stored, so mutating it cannot disturb the
        // map.
        Cell probe = new Cell(0, 0, 0);
        Map<Integer, Volume<T>> consumed = new HashMap<>();
        // 3x3 grids are searched before 2x2 ones, so their members are not first claimed by
        // smaller grids.
        for (int width : new int[]{3, 2}) {
            for (int anchor = 0; anchor < volumes.size(); anchor++) {
                // Anchors must be unused and single-source. The anchor's direction becomes the
                // normal of the grid plane.
                if (used[anchor] || volumes.get(anchor).sources() != 1) continue;
                Vec3 axis = volumes.get(anchor).to().subtract(volumes.get(anchor).from()).normalize();
                int candidates = 0;
                boolean resolved = false;
                Cell anchorCell = new Cell(cell(volumes.get(anchor).from().x, cellSize),
                        cell(volumes.get(anchor).from().y, cellSize), cell(volumes.get(anchor).from().z, cellSize));
                // Scans the 27 cells around the anchor until one grid resolves. Each neighbour
                // `next` proposes the first grid direction and the spacing.
                for (int x = -1; x <= 1 && !resolved; x++)
                    for (int y = -1; y <= 1 && !resolved; y++)
                        for (int z = -1; z <= 1 && !resolved; z++) {
                            List<Integer> bucket = cells.get(probe.set(
                                    anchorCell.x() + x, anchorCell.y() + y, anchorCell.z() + z));
                            if (bucket == null) continue;
                            for (int second = 0; second < bucket.size() && !resolved; second++) {
                                int next = bucket.get(second);
                                // The counter keeps rising across all buckets, so once it passes
                                // MAX_CANDIDATES every remaining neighbour of this anchor is
                                // skipped.
                                if (next == anchor || used[next] || ++candidates > MAX_CANDIDATES) continue;
                                if (!gridCompatible(volumes.get(anchor), volumes.get(next), materials)) continue;
                                Vec3 cross = volumes.get(next).from().subtract(volumes.get(anchor).from());
                                // The neighbour must lie in the anchor's cross-sectional plane,
                                // within 0.05 along the axis. The axial part is then removed, so
                                // `cross` points purely sideways.
                                if (Math.abs(cross.dot(axis)) > 0.05) continue;
                                cross = cross.subtract(axis.scale(cross.dot(axis)));
                                double spacing = cross.length();
                                // Spacing must be at least 0.1 and at most 1.1 times the sum of
                                // the two larger radii. With radii 0.5 and 0.5, neighbours up to
                                // 1.1 apart qualify.
                                if (spacing < 0.1 || spacing > (Math.max(volumes.get(anchor).radiusX(),
                                        volumes.get(anchor).radiusY()) + Math.max(volumes.get(next).radiusX(),
                                        volumes.get(next).radiusY())) * 1.1) continue;
                                // axis × cross is perpendicular to both, and its length equals the
                                // spacing because axis is unit and cross is perpendicular to it.
                                // Trying both signs covers grids that extend to either side of the
                                // anchor-to-neighbour row.
                                for (int wind : new int[]{1, -1}) {
                                    Vec3 up = axis.cross(cross).scale(wind);
                                    List<Integer> grid = new ArrayList<>();
                                    boolean complete = true;
                                    for (int row = 0; row < width && complete; row++) {
                                        for (int column = 0; column < width; column++) {
                                            // Grid points are anchor.from + row·cross + column·up.
                                            // For width 2 the offsets are 0, up, cross and cross +
                                            // up.
                                            Vec3 point = volumes.get(anchor).from().add(cross.scale(row)).add(up.scale(column));
                                            // Only the middle point of a 3x3 grid may be empty.
                                            // Any other miss abandons this winding.
                                            boolean centre = width == 3 && row == 1 && column == 1;
                                            int found = gridPoint(volumes, cells, used, point, cellSize,
                                                    spacing * 0.08, volumes.get(anchor), materials, probe);
                                            if (found < 0) {
                                                if (!centre) { complete = false; break; }
                                                continue;
                                            }
                                            // If one volume matches two grid points the layout is
                                            // inconsistent, so this winding is dropped.
                                            if (grid.contains(found)) { complete = false; break; }
                                            grid.add(found);
                                        }
                                    }
                                    if (!complete) continue;
                                    // Folds the grid in row-major order through combine. Any
                                    // refusal, from the source cap or the shape limits, discards
                                    // the whole grid, and the other winding is tried.
                                    Volume<T> merged = volumes.get(grid.getFirst());
                                    for (int i = 1; i < grid.size() && merged != null; i++) {
                                        merged = combine(merged, volumes.get(grid.get(i)), materials);
                                    }
                                    if (merged == null) continue;
                                    // Members are marked used only after the whole fold has
                                    // succeeded, so a failed grid leaves every volume available.
                                    for (int i : grid) used[i] = true;
                                    consumed.put(grid.getFirst(), merged);
                                    resolved = true;
                                    break;
                                }
                            }
                        }
            }
        }
        // Output keeps input order. The merged volume takes its first member's position, other
        // members are dropped, and untouched volumes are copied through.
        List<Volume<T>> output = new ArrayList<>();
        for (int i = 0; i < volumes.size(); i++) {
            if (consumed.containsKey(i)) output.add(consumed.get(i));
            else if (!used[i]) output.add(volumes.get(i));
        }
        return List.copyOf(output);
    }

    private static <T> boolean gridCompatible(Volume<T> anchor, Volume<T> candidate, Materials<T> materials) {
        // The candidate must be single-source; the caller checks the anchor. Spans must agree
        // within 0.08 at both ends and radii within 0.05, and directions must have a cosine of at
        // least 0.985.
        return candidate.sources() == 1
                && materials.compatible(anchor.material(), candidate.material())
                && Math.abs(anchor.start() - candidate.start()) <= 0.08f
                && Math.abs(anchor.end() - candidate.end()) <= 0.08f
                && Math.abs(anchor.radiusX() - candidate.radiusX()) <= 0.05f
                && Math.abs(anchor.radiusY() - candidate.radiusY()) <= 0.05f
                && anchor.to().subtract(anchor.from()).normalize().dot(
                candidate.to().subtract(candidate.from()).normalize()) >= 0.985;
    }

    /**
     * Returns the index of the first unused, grid-compatible volume whose `from` lies within
     * tolerance of the point, or -1 if none does. Cells are scanned in a fixed order, so when
     * several volumes qualify the first one found wins. The caller passes 0.08·spacing, so with
     * spacing 1 the point must be within 0.08.
     */
    private static <T> int gridPoint(List<Volume<T>> volumes, Map<Cell, List<Integer>> cells,
                                     boolean[] used, Vec3 point, double cellSize, double tolerance,
                                     Volume<T> anchor, Materials<T> materials, Cell probe) {
        int x0 = cell(point.x, cellSize);
        int y0 = cell(point.y, cellSize);
        int z0 = cell(point.z, cellSize);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    List<Integer> bucket = cells.get(probe.set(x0 + x, y0 + y, z0 + z));
                    if (bucket == null) continue;
                    for (int i = 0; i < bucket.size(); i++) {
                        int candidate = bucket.get(i);
                        if (!used[candidate] && volumes.get(candidate).from().distanceToSqr(point)
                                <= tolerance * tolerance
                                && gridCompatible(anchor, volumes.get(candidate), materials)) return candidate;
                    }
                }
        return -1;
    }

    /**
     * Repeats mergePass up to three times, because groups grown in one pass may only become
     * joinable in the next. It stops as soon as a pass fails to shrink the list and returns that
     * pass's result. Inputs of size 0 or 1 come back as an immutable copy.
     */
    public static <T> List<Volume<T>> merge(List<Volume<T>> input, Materials<T> materials) {
        List<Volume<T>> current = input;
        for (int pass = 0; pass < 3; pass++) {
            List<Volume<T>> next = mergePass(current, materials);
            if (next.size() >= current.size()) return next;
            current = next;
        }
        return current;
    }

    private static <T> List<Volume<T>> mergePass(List<Volume<T>> input, Materials<T> materials) {
        if (input.size() < 2) return List.copyOf(input);
        // Sorting by the `from` coordinates, then start and end, fixes the greedy order by
        // position rather than by input order. Exact ties keep input order because List.sort is
        // stable.
        var ordered = new ArrayList<>(input);
        ordered.sort(Comparator
                .comparingDouble((Volume<T> volume) -> volume.from().x)
                .thenComparingDouble(volume -> volume.from().y)
                .thenComparingDouble(volume -> volume.from().z)
                .thenComparingDouble(Volume::start)
                .thenComparingDouble(Volume::end));

        // The cell size is at least 1 and at least the widest diameter.
        double cellSize = 1.0;
        for (Volume<T> volume : input) {
            cellSize = Math.max(cellSize, Math.max(volume.radiusX(), volume.radiusY()) * 2.0f);
        }
        for (Volume<T> volume : input) {
            // For field-keeping materials the footprint spans the whole segment, so the cell size
            // also grows to a quarter of the longest segment. Example: a segment of length 20
            // forces cells of at least 5, which bounds how many cells it registers in.
            if (materials.spatialFields(volume.material())) {
                cellSize = Math.max(cellSize, volume.from().distanceTo(volume.to()) * 0.25);
            }
        }
        // Maps each cell to the groups whose registered footprint covers it. LinkedHashSet
        // iterates in insertion order, so candidate order stays deterministic.
        Map<Cell, Set<Group<T>>> cells = new HashMap<>();
        List<Group<T>> groups = new ArrayList<>();
        // Each volume gets a fresh generation number stamped into Group.seen. This tests a group
        // found in several cells only once, without a separate visited set.
        int generation = 0;

        for (Volume<T> volume : ordered) {
            generation++;
            Group<T> group = null;
            int checked = 0;
            // range covers the incoming volume's footprint.
            int[] range = cells(volume, cellSize, materials.spatialFields(volume.material()));
            visit:
            for (int x = range[0]; x <= range[1]; x++) {
                for (int y = range[2]; y <= range[3]; y++) {
                    for (int z = range[4]; z <= range[5]; z++) {
                        Set<Group<T>> bucket = cells.get(new Cell(x, y, z));
                        if (bucket == null) continue;
                        for (Group<T> candidate : bucket) {
                            if (candidate.seen == generation) continue;
                            candidate.seen = generation;
                            // Counting after the seen check means distinct groups are counted.
                            // Passing MAX_CANDIDATES ends the search, and the volume then starts
                            // its own group.
                            if (++checked > MAX_CANDIDATES) break visit;
                            // The first successful combine wins. The group's volume is replaced in
                            // place, so the group keeps its original position in `groups`.
                            Volume<T> combined = combine(candidate.volume, volume, materials);
                            if (combined != null) {
                                candidate.volume = combined;
                                group = candidate;
                                break visit;
                            }
                        }
                    }
                }
            }
            if (group == null) {
                group = new Group<>(volume);
                groups.add(group);
            }
            Volume<T> result = group.volume;
            // A group at the source cap can accept nothing more. It is removed from every cell it
            // was registered in so it is never probed again, but its volume still goes to the
            // output.
            if (result.sources() == MAX_SOURCES) {
                var locations = group.cells.toArray(new Cell[0]);
                for (Cell location : locations) cells.get(location).remove(group);
                group.cells.clear();
                continue;
            }
            // Registers the group's possibly grown footprint. Cells from an earlier, smaller
            // footprint stay registered because nothing removes them here.
            int[] span = cells(result, cellSize, materials.spatialFields(result.material()));
            for (int x = span[0]; x <= span[1]; x++) {
                for (int y = span[2]; y <= span[3]; y++) {
                    for (int z = span[4]; z <= span[5]; z++) {
                        Cell location = new Cell(x, y, z);
                        cells.computeIfAbsent(location, ignored -> new LinkedHashSet<>()).add(group);
                        group.cells.add(location);
                    }
                }
            }
        }

        // Output follows group creation order, which is the sorted order of each group's first
        // volume.
        List<Volume<T>> output = new ArrayList<>(groups.size());
        for (Group<T> group : groups) output.add(group.volume);
        return output;
    }

    /**
     * Mutable accumulator for one pass. cells records every cell the group was added to, so it can
     * be unregistered once it reaches the source cap.
     */
    private static final class Group<T> {
        Volume<T> volume;
        /**
         * Last generation that tested this group. Its initial 0 never matches, because generations
         * start at 1.
         */
        int seen;
        final Set<Cell> cells = new LinkedHashSet<>();

        Group(Volume<T> volume) {
            this.volume = volume;
        }
    }

    /**
     * Integer grid coordinate that compares and hashes by value, so it works as a HashMap key. It
     * is mutable only so probes can reuse one instance; a Cell stored as a key must never be set
     * again.
     */
    private static final class Cell {
        private int x;
        private int y;
        private int z;

        Cell(int x, int y, int z) {
            set(x, y, z);
        }

        Cell set(int x, int y, int z) {
            this.x = x; this.y = y; this.z = z; return this;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int z() {
            return z;
        }

        @Override
        public int hashCode() {
            // Mixes all three coordinates, so equal cells hash equally as equals requires.
            return (x * 31 + y) * 31 + z;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof Cell other && x == other.x && y == other.y && z == other.z;
        }
    }

    private static int cell(double value, double size) {
        // floor rather than a cast, so negative coordinates fall into the lower cell: -0.5 with
        // size 1 gives -1, not 0.
        return (int) Math.floor(value / size);
    }

    /**
     * Checks the source cap and compatibility first. Materials without spatial fields only ever
     * take the parallel join.
     */
    private static <T> Volume<T> combine(Volume<T> first, Volume<T> second, Materials<T> materials) {
        if (first.sources() + second.sources() > MAX_SOURCES
                || !materials.compatible(first.material(), second.material())) {
            return null;
        }
        if (!materials.spatialFields(first.material())) {
            return combineParallel(first, second, materials);
        }
        // For field materials, when every field of both volumes still lines up with its hull, the
        // parallel join is tried and its result collapsed to a single field. Otherwise, or if that
        // join fails, combineFields keeps the individual fields.
        if (parallelFields(first) && parallelFields(second)) {
            Volume<T> joined = combineParallel(first, second, materials);
            if (joined != null) {
                // The new field's opacity keeps the summed integrated density. Example: two fields
                // of opacity 1, radii 0.5×0.5 and length 2 give 0.5 each, 1.0 in total. A joined
                // hull of 1×0.5 by length 2 has volume 1.0, so the field opacity is 1.0. The
                // volume's own opacity stays the weighted average.
                double density = first.fields().stream().mapToDouble(PlumeVolumeMerger::integratedDensity).sum()
                        + second.fields().stream().mapToDouble(PlumeVolumeMerger::integratedDensity).sum();
                double volume = joined.radiusX() * joined.radiusY() * joined.from().distanceTo(joined.to());
                Field field = new Field(joined.from(), joined.to(), joined.radiusX(), joined.radiusY(),
                        joined.start(), joined.end(), (float) (density / volume));
                return new Volume<>(joined.from(), joined.to(), joined.radiusX(), joined.radiusY(),
                        joined.start(), joined.end(), joined.opacity(), joined.weight(),
                        joined.sources(), joined.material(), List.of(field));
            }
        }
        return combineFields(first, second, materials);
    }

    private static double integratedDensity(Field field) {
        // Opacity times radiusX·radiusY·length. The same product without π is used as the divisor
        // wherever density is spread back out, so the constant cancels.
        return field.opacity() * field.radiusX() * field.radiusY() * field.from().distanceTo(field.to());
    }

    /**
     * True when every field runs within a cosine of 0.985 of the volume's axis, and shares its
     * span within 0.08. Its ends must also lie, along that axis, within 12% of the volume's length
     * plus 0.025 of the volume's ends. Example: length 2 gives a tolerance of 0.265.
     */
    private static boolean parallelFields(Volume<?> volume) {
        Vec3 axis = volume.to().subtract(volume.from()).normalize();
        double length = volume.from().distanceTo(volume.to());
        double tolerance = length * 0.12 + 0.025;
        for (Field field : volume.fields()) {
            if (field.axis().dot(axis) < 0.985 || Math.abs(field.start() - volume.start()) > 0.08f
                    || Math.abs(field.end() - volume.end()) > 0.08f
                    || Math.abs(field.from().subtract(volume.from()).dot(axis)) > tolerance
                    || Math.abs(field.to().subtract(volume.from()).dot(axis) - length) > tolerance) return false;
        }
        return true;
    }

    private static <T> Volume<T> combineParallel(Volume<T> first, Volume<T> second,
                                                 Materials<T> materials) {
        // Both span bounds must agree within 0.08.
        if (Math.abs(first.start() - second.start()) > 0.08f
                || Math.abs(first.end() - second.end()) > 0.08f) return null;

        Vec3 firstAxis = first.to().subtract(first.from());
        Vec3 secondAxis = second.to().subtract(second.from());
        double firstLength = firstAxis.length();
        double secondLength = secondAxis.length();
        // A near-zero length would make the division below blow up, so such volumes are refused.
        if (firstLength < 1.0e-5 || secondLength < 1.0e-5) return null;

        Vec3 axis = firstAxis.scale(1.0 / firstLength);
        Vec3 nextAxis = secondAxis.scale(1.0 / secondLength);
        if (axis.dot(nextAxis) < 0.985) return null;
        Vec3 sideX = side(axis);
        Vec3 sideY = axis.cross(sideX);

        Vec3 offset = second.from().subtract(first.from());
        Vec3 secondEnd = second.to().subtract(first.from());
        double startProjection = offset.dot(axis);
        double endProjection = secondEnd.dot(axis);
        // Both ends of the second segment must line up with the first along the axis. Example:
        // lengths 2 and 3 allow 0.265 at each end.
        double axisTolerance = Math.min(firstLength, secondLength) * 0.12 + 0.025;
        if (Math.abs(startProjection) > axisTolerance
                || Math.abs(endProjection - firstLength) > axisTolerance) return null;

        double firstAcross = offset.dot(sideX);
        double firstUp = offset.dot(sideY);
        double widthX = first.radiusX() + second.radiusX();
        double widthY = first.radiusY() + second.radiusY();
        // Elliptical adjacency test on the start offset, with each component scaled by the summed
        // radii, against the threshold 1.1236…. Example: radii 0.5 and 0.5 with an across offset
        // of 1.0 give 1.0 and are accepted. An offset of 1.1 gives 1.21 and is rejected.
        if (firstAcross * firstAcross / (widthX * widthX)
                + firstUp * firstUp / (widthY * widthY) > 1.1236000000000002) return null;

        double secondAcross = secondEnd.dot(sideX);
        double secondUp = secondEnd.dot(sideY);
        // Bounding rectangle, in the first's frame, of the first's ellipse at 0 and the second's
        // at both of its ends. Half its extents become the new radii.
        double minX = Math.min(-first.radiusX(), Math.min(firstAcross, secondAcross) - second.radiusX());
        double maxX = Math.max(first.radiusX(), Math.max(firstAcross, secondAcross) + second.radiusX());
        double minY = Math.min(-first.radiusY(), Math.min(firstUp, secondUp) - second.radiusY());
        double maxY = Math.max(first.radiusY(), Math.max(firstUp, secondUp) + second.radiusY());
        float radiusX = (float) ((maxX - minX) * 0.5);
        float radiusY = (float) ((maxY - minY) * 0.5);
        // Refuses a result whose radiusX·radiusY exceeds 1.25 times the summed weight, or whose
        // aspect ratio exceeds 8. Example: two 0.5×0.5 volumes of weight 0.25 placed side by side
        // give 1×0.5 = 0.5, under 0.625, so they are accepted.
        if (radiusX * radiusY > (first.weight() + second.weight()) * 1.25f
                || Math.max(radiusX, radiusY) > Math.min(radiusX, radiusY) * 8.0f) return null;

        // Stretches the segment to cover both along the axis and re-centres it on the rectangle's
        // middle.
        double startAlong = Math.min(0.0, startProjection);
        double endAlong = Math.max(firstLength, endProjection);
        Vec3 from = first.from()
                .add(sideX.scale((minX + maxX) * 0.5))
                .add(sideY.scale((minY + maxY) * 0.5))
                .add(axis.scale(startAlong));
        Vec3 to = from.add(axis.scale(endAlong - startAlong));

        float totalWeight = first.weight() + second.weight();
        // Attributes blend by the second's weight share. Example: weights 1 and 3 give 0.75, so
        // starts of 0 and 0.04 become 0.03. mix receives weight × opacity, so a more opaque side
        // pulls the material further.
        float secondWeight = second.weight() / totalWeight;
        return new Volume<>(from, to, radiusX, radiusY, lerp(first.start(), second.start(), secondWeight),
                lerp(first.end(), second.end(), secondWeight),
                lerp(first.opacity(), second.opacity(), secondWeight),
                totalWeight, first.sources() + second.sources(),
                materials.mix(first.material(), second.material(),
                        first.weight() * first.opacity(), second.weight() * second.opacity()));
    }

    /**
     * Returns inclusive cell ranges {minX, maxX, minY, maxY, minZ, maxZ} of a box padded by the
     * larger radius. With fields false only the `from` point is boxed; with fields true the whole
     * segment is.
     */
    private static int[] cells(Volume<?> volume, double cellSize, boolean fields) {
        double radius = Math.max(volume.radiusX(), volume.radiusY());
        Vec3 secondXy = fields ? volume.to() : volume.from();
        return new int[]{
                cell(Math.min(volume.from().x, secondXy.x) - radius, cellSize),
                cell(Math.max(volume.from().x, secondXy.x) + radius, cellSize),
                cell(Math.min(volume.from().y, secondXy.y) - radius, cellSize),
                cell(Math.max(volume.from().y, secondXy.y) + radius, cellSize),
                cell(Math.min(volume.from().z, secondXy.z) - radius, cellSize),
                cell(Math.max(volume.from().z, secondXy.z) + radius, cellSize)
        };
    }

    private static <T> Volume<T> combineFields(Volume<T> first, Volume<T> second, Materials<T> materials) {
        // The volumes join only if at least one pair of fields comes within the sum of their
        // larger radii, measured between segments.
        boolean connected = false;
        for (Field a : first.fields()) {
            for (Field b : second.fields()) {
                double gate = Math.max(a.radiusX(), a.radiusY()) + Math.max(b.radiusX(), b.radiusY());
                if (segmentDistanceSquared(a.from(), a.to(), b.from(), b.to()) <= gate * gate) {
                    connected = true;
                }
            }
        }
        if (!connected) return null;

        Vec3 axis = first.to().subtract(first.from()).normalize();
        // A degenerate first axis gives no frame for the hull, so the join is refused.
        if (axis.lengthSqr() < 0.5) return null;
        Vec3 sideX = side(axis);
        Vec3 sideY = axis.cross(sideX);
        List<Field> components = new ArrayList<>(first.fields());
        components.addAll(second.fields());
        // Adjacent parallel fields from either side are fused first, so fewer and wider components
        // are kept.
        components = fuseParallelComponents(components);

        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        double occupiedVolume = 0.0;
        for (Field field : components) {
            Vec3 axisI = field.axis();
            Vec3 sideIX = side(axisI);
            Vec3 sideIY = axisI.cross(sideIX);
            // Projects each field's cross-section onto the hull's axes by summing |cos|·radius
            // terms. This bounds the elliptical section from outside whatever its tilt.
            double rx = Math.abs(sideIX.dot(sideX)) * field.radiusX() + Math.abs(sideIY.dot(sideX)) * field.radiusY();
            double ry = Math.abs(sideIX.dot(sideY)) * field.radiusX() + Math.abs(sideIY.dot(sideY)) * field.radiusY();
            double rz = Math.abs(sideIX.dot(axis)) * field.radiusX() + Math.abs(sideIY.dot(axis)) * field.radiusY();
            for (Vec3 point : List.of(field.from(), field.to())) {
                Vec3 delta = point.subtract(first.from());
                minX = Math.min(minX, delta.dot(sideX) - rx); maxX = Math.max(maxX, delta.dot(sideX) + rx);
                minY = Math.min(minY, delta.dot(sideY) - ry); maxY = Math.max(maxY, delta.dot(sideY) + ry);
                minZ = Math.min(minZ, delta.dot(axis) - rz); maxZ = Math.max(maxZ, delta.dot(axis) + rz);
            }
            // Each field's occupied volume is its bounding box, 2rx·2ry·length. If the enclosing
            // box is more than 6 times the total, the result would be mostly empty space, and the
            // join is refused.
            occupiedVolume += field.from().distanceTo(field.to())
                    * field.radiusX() * field.radiusY() * 4.0;
        }
        double enclosedVolume = (maxX - minX) * (maxY - minY) * (maxZ - minZ);
        if (enclosedVolume > occupiedVolume * 6.0) return null;

        // The hull starts at the lowest axial extent and is centred across. Its span resets to
        // 0..1, because each kept field carries its own start and end.
        Vec3 origin = first.from()
                .add(sideX.scale((minX + maxX) * 0.5))
                .add(sideY.scale((minY + maxY) * 0.5))
                .add(axis.scale(minZ));
        Vec3 end = origin.add(axis.scale(maxZ - minZ));
        float totalWeight = first.weight() + second.weight();
        float secondWeight = second.weight() / totalWeight;
        return new Volume<>(origin, end, (float) ((maxX - minX) * 0.5), (float) ((maxY - minY) * 0.5),
                0.0f, 1.0f, lerp(first.opacity(), second.opacity(), secondWeight), totalWeight,
                first.sources() + second.sources(),
                materials.mix(first.material(), second.material(),
                        first.weight() * first.opacity(), second.weight() * second.opacity()),
                components);
    }

    /**
     * Groups fields into connected sets under adjacentParallel using a first-in, first-out queue,
     * then fuses each set. A set whose fusion is refused keeps its original fields. Every pair is
     * examined, so the cost is quadratic in the field count.
     */
    private static List<Field> fuseParallelComponents(List<Field> fields) {
        List<Field> fused = new ArrayList<>();
        boolean[] visited = new boolean[fields.size()];
        for (int start = 0; start < fields.size(); start++) {
            if (visited[start]) continue;
            List<Field> component = new ArrayList<>();
            ArrayDeque<Integer> stack = new ArrayDeque<>();
            stack.add(start);
            visited[start] = true;
            while (!stack.isEmpty()) {
                Field current = fields.get(stack.removeFirst());
                component.add(current);
                for (int candidate = 0; candidate < fields.size(); candidate++) {
                    if (!visited[candidate] && adjacentParallel(current, fields.get(candidate))) {
                        visited[candidate] = true;
                        stack.addLast(candidate);
                    }
                }
            }
            Field merged = fuseParallelComponent(component);
            if (merged == null) fused.addAll(component); else fused.add(merged);
        }
        return List.copyOf(fused);
    }

    /**
     * Applies the same tests as combineParallel to two fields: direction, span, end alignment
     * along a's axis, and elliptical adjacency of the start offset.
     */
    private static boolean adjacentParallel(Field a, Field b) {
        Vec3 axis = a.axis();
        Vec3 offset = b.from().subtract(a.from());
        Vec3 end = b.to().subtract(a.from());
        double length = a.from().distanceTo(a.to());
        double axisTolerance = Math.min(length, b.from().distanceTo(b.to())) * 0.12 + 0.025;
        if (axis.dot(b.axis()) < 0.985 || Math.abs(a.start() - b.start()) > 0.08f
                || Math.abs(a.end() - b.end()) > 0.08f
                || Math.abs(offset.dot(axis)) > axisTolerance
                || Math.abs(end.dot(axis) - length) > axisTolerance) return false;
        Vec3 sideX = side(axis);
        Vec3 sideY = axis.cross(sideX);
        double u = offset.dot(sideX) / (a.radiusX() + b.radiusX());
        double v = offset.dot(sideY) / (a.radiusY() + b.radiusY());
        return u * u + v * v <= 1.1236000000000002;
    }

    /**
     * A single field is returned unchanged. Otherwise it bounds all fields in the first field's
     * frame, padding only sideways, because the axial extent uses the endpoints alone.
     */
    private static Field fuseParallelComponent(List<Field> fields) {
        if (fields.size() == 1) return fields.getFirst();
        Field reference = fields.getFirst();
        Vec3 axis = reference.axis();
        Vec3 sideX = side(axis);
        Vec3 sideY = axis.cross(sideX);
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        double crossSection = 0.0;
        double density = 0.0;
        for (Field field : fields) {
            Vec3 candidateAxis = field.axis();
            Vec3 candidateX = side(candidateAxis);
            Vec3 candidateY = candidateAxis.cross(candidateX);
            double innerX = Math.abs(candidateX.dot(sideX)) * field.radiusX()
                    + Math.abs(candidateY.dot(sideX)) * field.radiusY();
            double innerY = Math.abs(candidateX.dot(sideY)) * field.radiusX()
                    + Math.abs(candidateY.dot(sideY)) * field.radiusY();
            for (Vec3 point : List.of(field.from(), field.to())) {
                Vec3 delta = point.subtract(reference.from());
                minX = Math.min(minX, delta.dot(sideX) - innerX);
                maxX = Math.max(maxX, delta.dot(sideX) + innerX);
                minY = Math.min(minY, delta.dot(sideY) - innerY);
                maxY = Math.max(maxY, delta.dot(sideY) + innerY);
                minZ = Math.min(minZ, delta.dot(axis));
                maxZ = Math.max(maxZ, delta.dot(axis));
            }
            crossSection += field.radiusX() * field.radiusY();
            density += integratedDensity(field);
        }
        float radiusX = (float) ((maxX - minX) * 0.5);
        float radiusY = (float) ((maxY - minY) * 0.5);
        // Refuses if the fused area exceeds 1.25 times the summed cross-sections, if the aspect
        // ratio exceeds 8, or if the length is zero. The zero-length check also guards the density
        // division below.
        if (radiusX * radiusY > crossSection * 1.25
                || Math.max(radiusX, radiusY) > Math.min(radiusX, radiusY) * 8.0f
                || maxZ - minZ < 1.0e-5) return null;
        Vec3 from = reference.from()
                .add(sideX.scale((minX + maxX) * 0.5))
                .add(sideY.scale((minY + maxY) * 0.5))
                .add(axis.scale(minZ));
        Vec3 to = from.add(axis.scale(maxZ - minZ));
        // Opacity spreads the summed integrated density over the new field. start and end come
        // from the first field.
        return new Field(from, to, radiusX, radiusY, reference.start(), reference.end(),
                (float) (density / (radiusX * radiusY * (maxZ - minZ))));
    }

    /** Squared distance between two segments; a degenerate segment falls back to the start points' distance. */
    private static double segmentDistanceSquared(Vec3 aStart, Vec3 aEnd, Vec3 bStart, Vec3 bEnd) {
        // Finds the closest points as a(s) = aStart + s·d1 and b(t) = bStart + t·d2, with s and t
        // clamped to 0..1.
        Vec3 d1 = aEnd.subtract(aStart);
        Vec3 d2 = bEnd.subtract(bStart);
        Vec3 r = aStart.subtract(bStart);
        double a = d1.dot(d1);
        double e = d2.dot(d2);
        double b = d1.dot(d2);
        double c = d1.dot(r);
        double f = d2.dot(r);
        if (a < 1.0e-10 || e < 1.0e-10) return aStart.distanceToSqr(bStart);
        double denominator = a * e - b * b;
        // Near-parallel segments give a denominator near zero, so s is fixed at 0 and only t is
        // solved. Whenever t is clamped, s is recomputed against the clamped end.
        double s = denominator > 1.0e-10 ? Math.clamp((b * f - e * c) / denominator, 0, 1) : 0;
        double t = (b * s + f) / e;
        if (t < 0) { t = 0; s = Math.clamp(-c / a, 0, 1); }
        else if (t > 1) { t = 1; s = Math.clamp((b - c) / a, 0, 1); }
        return r.add(d1.scale(s)).subtract(d2.scale(t)).lengthSqr();
    }

    static Vec3 side(Vec3 axis) {
        // World up is crossed with the axis unless the axis is nearly vertical, in which case x is
        // used instead, keeping the cross product away from zero. The result is a unit vector
        // perpendicular to the axis. Example: axis (0,0,1) gives (1,0,0).
        Vec3 reference = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return reference.cross(axis).normalize();
    }

    private static float lerp(float from, float to, float amount) {
        // An amount of 0 gives `from` and 1 gives `to`. The amount is not clamped.
        return from + (to - from) * amount;
    }

}
