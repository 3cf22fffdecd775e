/*
 * Finds door blocks on hull sub-levels linked to a ship sub-level and opens or closes them. For
 * each hull, discover scans loaded plot chunks for lower door blocks and asks exteriorFacing which
 * face leads out of the hull. It then converts that face through both poses and maps it to a Side
 * using the caller's forward and up vectors. exteriorFacing learns whether each neighbouring air
 * pocket reaches the hull bounds with a capped flood fill and caches results per hull, so doors
 * sharing a room reuse one search. Registered adapters are checked before the built-in block
 * detection.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * SCM-local door discovery and direction-aware opening.
 */
public final class ShipDoorApi {

    /**
     * Adapters are tried in registration order, and the first whose supports returns true decides
     * root, facing and opening for that state.
     */
    public interface DoorAdapter {
        boolean supports(BlockState state);
        boolean root(BlockState state);
        Direction facing(BlockState state);
        boolean setOpen(Level level, BlockPos pos, BlockState state, boolean open);
    }

    /**
     * Each side has a distinct bit so several can share one int mask; allMask yields 15.
     */
    public enum Side {
        NORTH(1), SOUTH(2), EAST(4), WEST(8);
        private final int mask;

        Side(int mask) {
            this.mask = mask;
        }

        public int mask() {
            return mask;
        }

        public static int allMask() {
            return NORTH.mask | SOUTH.mask | EAST.mask | WEST.mask;
        }
    }

    public record Door(UUID subLevelId, BlockPos pos, Side side) {
        public Door {
            // A mutable BlockPos passed in cannot later change this record's equality or hash,
            // which the HashSet in ShipDoorControl relies on.
            pos = pos.immutable();
        }
    }

    /**
     * Caps both the flood-fill region size and the straight-line probe length.
     */
    private static final int MAX_ROOM_BLOCKS = 65536;
    /**
     * Copy-on-write lets register run while lookups are iterating the list.
     */
    private static final List<DoorAdapter> ADAPTERS = new CopyOnWriteArrayList<>();

    private ShipDoorApi() {}

    public static void register(DoorAdapter adapter) {
        ADAPTERS.add(Objects.requireNonNull(adapter));
    }

    private static DoorAdapter adapter(BlockState state) {
        return ADAPTERS.stream().filter(candidate -> candidate.supports(state)).findFirst().orElse(null);
    }

    public static List<Door> discover(SubLevel scm, Collection<? extends SubLevel> linked,
                                      Vec3 forward, Vec3 up) {
        if (scm == null || scm.isRemoved() || linked == null) {
            return List.of();
        }

        List<Door> result = new ArrayList<>();
        // Hull ids already seen are skipped, so a hull listed twice is scanned once.
        Set<java.util.UUID> hulls = new HashSet<>();

        for (SubLevel hull : linked) {
            if (hull == null || hull.isRemoved() || hull.getPlot() == null
                    || !hulls.add(hull.getUniqueId())) {
                continue;
            }

            BoundingBox3ic bounds = hull.getPlot().getBoundingBox();
            // An inverted box marks an empty plot, which has nothing to scan.
            if (bounds == null || bounds.minX() > bounds.maxX()
                    || bounds.minY() > bounds.maxY() || bounds.minZ() > bounds.maxZ()) {
                continue;
            }

            BlockPos min = BlockPos.containing(bounds.minX(), bounds.minY(), bounds.minZ());
            BlockPos max = BlockPos.containing(bounds.maxX(), bounds.maxY(), bounds.maxZ());
            // Flood-fill cache for this hull only, shared by every door found in it.
            Map<BlockPos, Boolean> rooms = new HashMap<>();

            for (PlotChunkHolder holder : hull.getPlot().getLoadedChunks()) {
                LevelChunk chunk = holder.getChunk();
                if (chunk == null) {
                    continue;
                }
                for (int s = 0; s < chunk.getSectionsCount(); s++) {
                    LevelChunkSection section = chunk.getSection(s);
                    // Palette check that skips whole sections that cannot hold a matching door.
                    if (!section.maybeHas(ShipDoorApi::isLowerDoor)) {
                        continue;
                    }
                    // Section coordinate times 16 gives the block Y of the section's bottom, so
                    // section -4 starts at -64.
                    int baseY = chunk.getSectionYFromSectionIndex(s) << 4;
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockState state = section.getBlockState(x, y, z);
                                if (!isLowerDoor(state)) {
                                    continue;
                                }
                                BlockPos pos = new BlockPos(
                                        chunk.getPos().getMinBlockX() + x,
                                        baseY + y,
                                        chunk.getPos().getMinBlockZ() + z);
                                Direction outward = exteriorFacing(
                                        hull.getLevel(), pos, min, max, rooms);
                                // Null means the outward side was undecidable or the door is not
                                // on the hull's exterior.
                                if (outward == null) {
                                    continue;
                                }
                                Vec3 world = SableTransformApi.transformDirectionBetween(
                                        scm.logicalPose(), hull.logicalPose(),
                                        Vec3.atLowerCornerOf(outward.getNormal()));
                                // A null side means the direction was degenerate, and the door is
                                // dropped.
                                Side side = side(world, forward, up);
                                if (side != null) {
                                    result.add(new Door(hull.getUniqueId(), pos, side));
                                }
                            }
                        }
                    }
                }
            }
        }

        return List.copyOf(result);
    }

    /**
     * Public entry point; it uses a fresh cache, so no flood-fill results carry over between
     * calls.
     */
    @Nullable
    public static Direction exteriorFacing(BlockGetter level, BlockPos pos, BlockPos min, BlockPos max) {
        return exteriorFacing(level, pos, min, max, new HashMap<>());
    }

    @Nullable
    private static Direction exteriorFacing(BlockGetter level, BlockPos pos, BlockPos min,
                                            BlockPos max, Map<BlockPos, Boolean> rooms) {
        // An unloaded chunk yields null rather than a guess.
        if (level instanceof Level loaded && !loaded(loaded, pos)) {
            return null;
        }

        BlockState state = level.getBlockState(pos);
        if (!isLowerDoor(state)) {
            return null;
        }

        Direction facing = facing(state);
        if (facing == null) {
            return null;
        }

        // Each neighbour is true if it connects outside the bounds, false if it is solid or
        // enclosed, and null if that is unknown.
        Boolean front = outside(level, pos.relative(facing), min, max, rooms);
        Boolean back = outside(level, pos.relative(facing.getOpposite()), min, max, rooms);
        if (front == null || back == null) {
            return null;
        }

        // When both sides reach the outside, the stricter test requires a straight air line from
        // each side to the bounds.
        if (front && back) {
            front = clearToOutside(level, pos.relative(facing), facing, min, max);
            back = clearToOutside(level, pos.relative(facing.getOpposite()), facing.getOpposite(), min, max);
        }

        // A tie counts only for trapdoors on the bottom layer or the top two layers. With Y bounds
        // 0 to 10, that means y 0, 9 or 10.
        if (front.equals(back)) {
            boolean edge = state.getBlock() instanceof TrapDoorBlock
                    && (pos.getY() == min.getY() || pos.getY() >= max.getY() - 1);
            return edge ? facing : null;
        }
        // Returns the face whose neighbour is outside.
        return front ? facing : facing.getOpposite();
    }

    private static boolean clearToOutside(BlockGetter level, BlockPos start, Direction direction,
                                          BlockPos min, BlockPos max) {
        BlockPos probe = start;
        // Walks straight until it leaves the bounds (true); unloaded or non-air blocks, or hitting
        // the step cap, give false.
        for (int i = 0; i < MAX_ROOM_BLOCKS; i++) {
            if (!inside(probe, min, max)) {
                return true;
            }
            if (level instanceof Level loaded && !loaded(loaded, probe)) {
                return false;
            }
            if (!level.getBlockState(probe).isAir()) {
                return false;
            }
            probe = probe.relative(direction);
        }
        return false;
    }

    @Nullable
    private static Boolean outside(BlockGetter level, BlockPos start, BlockPos min, BlockPos max,
                                   Map<BlockPos, Boolean> rooms) {
        // Bounds are inclusive, so a position past any limit is outside at once.
        if (!inside(start, min, max)) {
            return true;
        }
        if (rooms.containsKey(start)) {
            return rooms.get(start);
        }
        if (level instanceof Level loaded && !loaded(loaded, start)) {
            return null;
        }
        // A solid start is not cached, because only air positions enter the map.
        if (!level.getBlockState(start).isAir()) {
            return false;
        }

        // Breadth-first search over air blocks inside the bounds, starting at start.
        Set<BlockPos> region = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        boolean open = false;
        region.add(start);
        pending.add(start);

        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                // Reaching the bounds or a region already known to be open makes this whole region
                // open, and the search stops early.
                if (!inside(next, min, max) || Boolean.TRUE.equals(rooms.get(next))) {
                    open = true;
                    break;
                }
                if (level instanceof Level loaded && !loaded(loaded, next)) {
                    return null;
                }
                // Skips cached positions (those can only be closed here, since open ones were
                // caught above), solid blocks and already visited ones.
                if (rooms.containsKey(next) || !level.getBlockState(next).isAir() || !region.add(next)) {
                    continue;
                }
                if (region.size() > MAX_ROOM_BLOCKS) {
                    // An oversized region returns null and caches nothing.
                    return null;
                }
                pending.addLast(next);
            }
            if (open) {
                break;
            }
        }

        // Every visited position, including ones still queued after an early stop, gets the
        // result, since they all connect to start.
        for (BlockPos pos : region) {
            rooms.put(pos, open);
        }
        return open;
    }

    private static boolean inside(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /**
     * Double doors count only their lower half, so each door is found once.
     */
    private static boolean isLowerDoor(BlockState state) {
        DoorAdapter adapter = adapter(state);
        if (adapter != null) {
            return adapter.root(state);
        }
        ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // A block with no registry key matches no name substring and relies on the class and tag
        // checks.
        String id = key == null ? "" : key.getPath();
        boolean door = state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof FenceGateBlock
                || id.contains("door") || id.contains("gate") || id.contains("hatch")
                || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)
                || state.is(BlockTags.FENCE_GATES);
        // A candidate also needs an open-style boolean and a facing property to be operable and
        // classifiable.
        if (!door || openProperty(state) == null || facing(state) == null) {
            return false;
        }
        return !state.hasProperty(DoorBlock.HALF) || state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    private static boolean loaded(Level level, BlockPos pos) {
        // A position counts as loaded if either the normal level or a sub-level plot holds its
        // chunk.
        return level.hasChunkAt(pos) || SubLevelBlockEntityCollector.isLoadedPlotChunk(level, pos);
    }

    @Nullable
    private static BooleanProperty openProperty(BlockState state) {
        // Returns the first boolean property named open or opened.
        for (Property<?> property : state.getProperties()) {
            if (property instanceof BooleanProperty bool
                    && ("open".equals(property.getName()) || "opened".equals(property.getName()))) {
                return bool;
            }
        }
        return null;
    }

    @Nullable
    private static Direction facing(BlockState state) {
        DoorAdapter adapter = adapter(state);
        if (adapter != null) {
            return adapter.facing(state);
        }
        for (Property<?> property : state.getProperties()) {
            if (property instanceof DirectionProperty direction && "facing".equals(property.getName())) {
                return state.getValue(direction);
            }
        }
        return null;
    }

    @Nullable
    public static Side side(Vec3 worldOutward, Vec3 forward, Vec3 up) {
        if (!finite(worldOutward) || !finite(forward) || !finite(up)) {
            return null;
        }
        // Forward is the NORTH axis, and its cross product with up is EAST. For example, forward
        // (0,0,-1) and up (0,1,0) give east (1,0,0), so outward (1,0,0) maps to EAST.
        Vec3 north = forward.normalize();
        Vec3 east = north.cross(up).normalize();
        // A zero forward, or an up parallel to forward, leaves an unusable axis.
        if (north.lengthSqr() < 1.0e-12 || east.lengthSqr() < 1.0e-12) {
            return null;
        }

        double forwardDot = worldOutward.dot(north);
        double sideDot = worldOutward.dot(east);
        // An outward direction along up has no horizontal part and yields null.
        if (Math.max(Math.abs(forwardDot), Math.abs(sideDot)) < 1.0e-6) {
            return null;
        }
        // The larger projection wins; on a tie the forward axis is chosen, and zero counts as
        // positive.
        return Math.abs(forwardDot) >= Math.abs(sideDot)
                ? forwardDot >= 0.0 ? Side.NORTH : Side.SOUTH
                : sideDot >= 0.0 ? Side.EAST : Side.WEST;
    }

    /**
     * Returns true when the door ends in the requested state or is no longer a door, which lets
     * ShipDoorControl drop it; it returns false when it cannot act.
     */
    public static boolean setOpen(Level level, Door door, boolean open) {
        if (level == null || level.isClientSide || door == null) {
            return false;
        }
        Object containing = SubLevelBlockEntityCollector.getSubLevel(level, door.subLevelId());
        if (!(containing instanceof SubLevel hull) || hull.isRemoved()
                || !SubLevelBlockEntityCollector.isLoadedPlotChunk(hull.getLevel(), door.pos())) {
            return false;
        }

        BlockState state = hull.getLevel().getBlockState(door.pos());
        if (!isLowerDoor(state)) {
            // The block has changed or been removed, so there is nothing left to toggle and the
            // door is reported as done.
            return true;
        }
        DoorAdapter adapter = adapter(state);
        if (adapter != null) {
            return adapter.setOpen(hull.getLevel(), door.pos(), state, open);
        }
        BooleanProperty openProperty = openProperty(state);
        if (openProperty == null) {
            return false;
        }
        // DoorBlock.setOpen updates the whole door. Other blocks get the property set with flag 3,
        // which both updates neighbours and notifies clients.
        if (state.getValue(openProperty) != open) {
            if (state.getBlock() instanceof DoorBlock block) {
                block.setOpen(null, hull.getLevel(), state, door.pos(), open);
            } else {
                hull.getLevel().setBlock(door.pos(), state.setValue(openProperty, open), 3);
            }
        }
        // Re-reads the block to confirm the change actually took effect.
        BlockState updated = hull.getLevel().getBlockState(door.pos());
        return !isLowerDoor(updated) || updated.getValue(openProperty) == open;
    }

    private static boolean finite(Vec3 vec) {
        return vec != null && Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }
}
