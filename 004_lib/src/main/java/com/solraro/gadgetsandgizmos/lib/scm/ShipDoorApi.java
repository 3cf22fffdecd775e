/*
 * Finds door blocks inside the plots of physics sub-levels, works out which compass side of a
 * controller each one faces, and opens or closes them. discover scans every loaded chunk section
 * of each connected body for lower door halves. It uses exteriorFacing to pick the face that leads
 * out of the hull bounds, re-expresses that normal in the root body's frame and hands it to side.
 * selected does the same for chosen references, but picks the face from the observer's position
 * instead. setOpen acts on the resulting Door records. Registered adapters, held in shared static
 * state, take precedence over the built-in property lookups in every door test, facing lookup and
 * toggle.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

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
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Ship-relative door lookup. Finds doors in sub-level hulls, classifies them into compass sides relative
 * to a controller and opens or closes them. Further door types can be added through adapters.
 */
public final class ShipDoorApi {

    /**
     * Caps each clearance walk at 16 * 16 * 256 = 65,536 steps, so a walk that never leaves the
     * bounds still ends, and is then reported as not exposed.
     */
    private static final int MAX_HULL_SCAN_BLOCKS = 16 * 16 * 256;
    /**
     * Copy-on-write, so register can run while lookups iterate. The first adapter whose supports
     * matches wins, so registration order decides between overlapping adapters. Adapters are never
     * removed.
     */
    private static final List<DoorAdapter> ADAPTERS = new CopyOnWriteArrayList<>();

    private ShipDoorApi() {
    }

    /** A supported door type. */
    public interface DoorAdapter {
        boolean supports(BlockState state);
        /**
         * True for the state that counts as the door's root. Discovery, classification and setOpen
         * act only on states where this holds.
         */
        boolean root(BlockState state);
        /**
         * A null or vertical result makes the door be skipped.
         */
        @Nullable Direction facing(BlockState state);
        /**
         * Its result is returned unchanged by ShipDoorApi.setOpen.
         */
        boolean setOpen(Level level, BlockPos pos, BlockState state, boolean open);
    }

    public static void register(DoorAdapter adapter) {
        // A null adapter throws here, so the adapter lookup never meets a null entry.
        ADAPTERS.add(Objects.requireNonNull(adapter));
    }

    public enum Side {
        /**
         * Each side is a distinct single bit, so several sides can be combined into one int.
         */
        NORTH(0b0001),
        SOUTH(0b0010),
        EAST(0b0100),
        WEST(0b1000);

        private final int mask;

        Side(int mask) {
            this.mask = mask;
        }

        public int mask() {
            return this.mask;
        }

        public static int allMask() {
            // 0b1111, i.e. 15, the mask with all four sides set.
            return NORTH.mask | SOUTH.mask | EAST.mask | WEST.mask;
        }
    }

    /**
     * A door is identified by its hull sub-level id and its block position inside that hull plot.
     * `pos` denotes the immutable lower/root block of a multi-block opening.
     */
    public record Door(UUID subLevelId, BlockPos pos, Side side) {
        public Door {
            // Stores an immutable copy, so a mutable position passed in cannot later change the
            // record's equality or hash. A null pos throws here.
            pos = pos.immutable();
        }
    }

    /** A door block selected inside a sub-level, not yet resolved to its root block. */
    public record Reference(UUID subLevelId, BlockPos pos) {
        public Reference {
            // Same normalisation, with an explicit null check. This matters because selected uses
            // references as HashSet keys.
            pos = Objects.requireNonNull(pos).immutable();
        }
    }

    /**
     * Enumerates hull-local door opportunities.
     *
     * @param rootBody the controller's current physical body.
     * @param connectedBodies bodies to scan for doors.
     * @param controllerForward controller facing in the rootBody's logical frame.
     * @param controllerUp up direction in the rootBody's logical frame.
     */
    public static List<Door> discover(
            SubLevel rootBody, Collection<? extends SubLevel> connectedBodies,
            Vec3 controllerForward, Vec3 controllerUp
    ) {
        // Bad input yields an empty list rather than an exception.
        if (rootBody == null || rootBody.isRemoved() || connectedBodies == null) return List.of();

        List<Door> doors = new ArrayList<>();
        Set<UUID> visitedBodies = new HashSet<>();

        for (SubLevel body : connectedBodies) {
            // visitedBodies.add returns false for an id already seen, so a body listed twice is
            // scanned only once.
            if (body == null || body.isRemoved() || body.getPlot() == null || !visitedBodies.add(body.getUniqueId()))
                continue;

            BoundingBox3ic box = body.getPlot().getBoundingBox();
            // A box with min above max on any axis means the plot is empty, so the body is
            // skipped.
            if (box == null || box.minX() > box.maxX() || box.minY() > box.maxY() || box.minZ() > box.maxZ())
                continue;

            // These corners are inclusive, matching the <= comparisons in inside.
            BlockPos min = BlockPos.containing(box.minX(), box.minY(), box.minZ());
            BlockPos max = BlockPos.containing(box.maxX(), box.maxY(), box.maxZ());

            for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
                LevelChunk chunk = holder.getChunk();
                if (chunk == null) continue;

                for (int sectionIndex = 0; sectionIndex < chunk.getSectionsCount(); sectionIndex++) {
                    LevelChunkSection section = chunk.getSection(sectionIndex);
                    // maybeHas consults the section palette, so sections holding no lower door
                    // state are skipped without visiting their 4096 blocks.
                    if (!section.maybeHas(ShipDoorApi::isLowerDoor)) continue;

                    // Section Y times 16 gives the section's lowest block Y; for example, section
                    // -4 starts at Y -64.
                    int sectionMinY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockState state = section.getBlockState(x, y, z);
                                if (!isLowerDoor(state)) continue;

                                BlockPos root = new BlockPos(
                                        chunk.getPos().getMinBlockX() + x, sectionMinY + y,
                                        chunk.getPos().getMinBlockZ() + z
                                );
                                // Doors with no single exposed face, or with a vertical facing,
                                // are left out of the result.
                                Direction outward = exteriorFacing(body.getLevel(), root, min, max);
                                if (outward == null) continue;

                                Vec3 outwardVector = Vec3.atLowerCornerOf(outward.getNormal());
                                // The normal is in the body's own frame. For other bodies it is
                                // converted between the two logical poses, so it can be compared
                                // with the controller vectors given in the root body's frame.
                                if (body != rootBody) {
                                    outwardVector = SableTransformApi.transformDirectionBetween(
                                            rootBody.logicalPose(), body.logicalPose(), outwardVector
                                    );
                                }

                                Side side = side(outwardVector, controllerForward, controllerUp);
                                if (side != null) {
                                    doors.add(new Door(body.getUniqueId(), root, side));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Returns an immutable snapshot.
        return List.copyOf(doors);
    }

    public static boolean isFullSizeDoor(BlockState state) {
        // Accepts both halves of a door; trapdoors, fence gates and air are rejected by isDoor.
        return state != null && isDoor(state);
    }

    /**
     * Classifies the referenced doors. The compass side uses the door's facing normal, flipped to point
     * away from the observer; when the observer lies in the door's plane, the observer-to-door direction
     * is used instead.
     */
    public static List<Door> selected(
            SubLevel controller, Collection<? extends SubLevel> candidates,
            Collection<Reference> references, Vec3 worldObserver,
            Vec3 controllerForward, Vec3 controllerUp
    ) {
        // A non-finite observer would poison every dot product, so nothing is classified.
        if (controller == null || controller.isRemoved() || candidates == null || references == null
                || !finite(worldObserver))
            return List.of();

        // If two candidates share an id, the later one wins.
        Map<UUID, SubLevel> candidateById = new HashMap<>();
        for (SubLevel candidate : candidates) {
            if (candidate != null && !candidate.isRemoved())
                candidateById.put(candidate.getUniqueId(), candidate);
        }

        List<Door> doors = new ArrayList<>();
        Set<Reference> visited = new HashSet<>();
        for (Reference reference : references) {
            SubLevel body = reference == null ? null : candidateById.get(reference.subLevelId());
            // References to unknown bodies or unloaded chunks are dropped before any block is
            // read.
            if (body == null || !loaded(body.getLevel(), reference.pos())) continue;

            BlockPos root = reference.pos();
            BlockState state = body.getLevel().getBlockState(root);
            if (!isDoor(state)) continue;
            // A reference on an upper half moves one block down. It is kept only if the block
            // below is the same block and is a lower half.
            if (!isLowerDoor(state)) {
                root = root.below();
                BlockState lower = body.getLevel().getBlockState(root);
                if (!lower.is(state.getBlock()) || !isLowerDoor(lower)) continue;
                state = lower;
            }

            Reference canonical = new Reference(reference.subLevelId(), root);
            // Deduplicates on the root, so picking the top and bottom of one door yields a single
            // Door.
            if (!visited.add(canonical)) continue;

            Direction localFacing = facing(state);
            if (localFacing == null || localFacing.getAxis() == Direction.Axis.Y) continue;

            // The door centre goes from the body's frame to world space, then into the
            // controller's frame.
            Vec3 worldCenter = body.logicalPose().transformPosition(root.getCenter());
            Vec3 localCenter = controller.logicalPose().transformPositionInverse(worldCenter);
            Vec3 localRay = Vec3.atLowerCornerOf(localFacing.getNormal());
            if (body != controller)
                localRay = SableTransformApi.transformDirectionBetween(controller.logicalPose(), body.logicalPose(), localRay);

            // The door normal is flipped when needed to point the same way as the observer-to-door
            // vector. For example, a normal of (1,0,0) and a vector of (-3,0,0.5) give a dot of -3
            // and a ray of (-1,0,0). Within 1e-6 of zero, the observer is in the door plane and
            // the raw vector is used.
            Vec3 observerToDoor = localCenter.subtract(controller.logicalPose().transformPositionInverse(worldObserver));
            double facingDot = observerToDoor.dot(localRay);
            Vec3 directionFromPlayerOrHinge = Math.abs(facingDot) <= 1.0e-6 ? observerToDoor : localRay.scale(facingDot < 0.0 ? -1.0 : 1.0);
            Side side = side(directionFromPlayerOrHinge, controllerForward, controllerUp);
            if (side != null) doors.add(new Door(reference.subLevelId(), root, side));
        }
        return List.copyOf(doors);
    }

    /**
     * Resolves the physical exterior face: the side of the door from which a straight path leads out of
     * the hull bounds. Returns null when neither side is exposed or the choice is undecidable.
     */
    public static @Nullable Direction exteriorFacing(BlockGetter level, BlockPos root, BlockPos min, BlockPos max) {
        if (level == null || root == null || min == null || max == null || !inside(root, min, max)) return null;
        // Loading can only be checked on a live Level; other getters are read directly.
        if (level instanceof Level live && !loaded(live, root)) return null;
        BlockState state = level.getBlockState(root);
        if (!isLowerDoor(state)) return null;
        Direction facing = facing(state);
        if (facing == null || facing.getAxis() == Direction.Axis.Y) return null;

        Direction opposite = facing.getOpposite();
        // Tests the lower block and the block above on each face. Either clear path makes that
        // face exposed.
        boolean faceOneExposed = clearToOutside(level, root.relative(facing), facing, min, max)
                || clearToOutside(level, root.above().relative(facing), facing, min, max);
        boolean faceTwoExposed = clearToOutside(level, root.relative(opposite), opposite, min, max)
                || clearToOutside(level, root.above().relative(opposite), opposite, min, max);
        // Exactly one exposed face decides the answer.
        if (faceOneExposed != faceTwoExposed) return faceOneExposed ? facing : opposite;
        // Neither face exposed gives null.
        if (!faceOneExposed) return null;

        // Both faces are exposed: pick the side pointing away from the centre of the hull bounds.
        Direction.Axis horizontal = facing.getAxis();
        // Doubling the door coordinate compares it with min + max without halving. For example,
        // min 0, max 10 and door 8 give 16 - 0 - 10 = 6 > 0, so the positive-pointing face is
        // returned. A result of exactly zero means the door is centred and undecidable. long keeps
        // the sum from overflowing.
        long doorTwiceCoordinate = 2L * horizontal.choose(root.getX(), root.getY(), root.getZ());
        long bodyMinus = horizontal.choose(min.getX(), min.getY(), min.getZ());
        long bodyPlus = horizontal.choose(max.getX(), max.getY(), max.getZ());
        long twiceOffset = doorTwiceCoordinate - bodyMinus - bodyPlus;
        if (twiceOffset == 0) return null;
        return (twiceOffset > 0) == (facing.getAxisDirection() == Direction.AxisDirection.POSITIVE) ? facing : opposite;
    }

    /** Projects a hull-frame normal onto a controller-relative compass side. */
    public static @Nullable Side side(Vec3 normal, Vec3 forward, Vec3 up) {
        if (!finite(normal) || !finite(forward) || !finite(up)) return null;
        Vec3 north = forward.normalize();
        // East is north × up. For example, forward (0,0,-1) and up (0,1,0) give east (1,0,0).
        Vec3 east = north.cross(up).normalize();
        // A zero-length forward, or a forward parallel to up, leaves a near-zero axis, so no side
        // can be chosen.
        if (north.lengthSqr() < 1.0e-12 || east.lengthSqr() < 1.0e-12) return null;

        double forwardDot = normal.dot(north);
        double rightDot = normal.dot(east);
        // A normal almost along up projects onto neither axis and gets no side.
        if (Math.max(Math.abs(forwardDot), Math.abs(rightDot)) < 1.0e-6) return null;
        // The larger projection wins, and ties go to NORTH or SOUTH. For example, (0.7,0,-0.7) in
        // the frame above gives 0.7 on both axes, which resolves to NORTH.
        return Math.abs(forwardDot) >= Math.abs(rightDot)
                ? (forwardDot >= 0.0 ? Side.NORTH : Side.SOUTH)
                : (rightDot >= 0.0 ? Side.EAST : Side.WEST);
    }

    /** Opens or closes a root returned by {@link #discover}. */
    public static boolean setOpen(Level server, Door door, boolean open) {
        // Only server levels are changed.
        if (server == null || server.isClientSide || door == null) return false;
        Object sub = SubLevelBlockEntityCollector.getSubLevel(server, door.subLevelId());
        if (!(sub instanceof SubLevel body) || body.isRemoved()
                || !SubLevelBlockEntityCollector.isLoadedPlotChunk(body.getLevel(), door.pos())) return false;

        BlockPos root = door.pos();
        BlockState state = body.getLevel().getBlockState(root);
        // Reports true when the root is no longer a lower door, for example once the block has
        // been removed.
        if (!isLowerDoor(state)) return true;

        DoorAdapter adapter = adapter(state);
        // A matching adapter handles the toggle entirely.
        if (adapter != null) return adapter.setOpen(body.getLevel(), root, state, open);

        BooleanProperty openProperty = openProperty(state);
        if (openProperty == null) return false;

        // Vanilla doors go through DoorBlock.setOpen with no entity. Other blocks have their open
        // property written directly, and only when it differs.
        if (state.getBlock() instanceof DoorBlock doorBlock) {
            if (state.getValue(openProperty) != open)
                doorBlock.setOpen(null, body.getLevel(), state, root, open);
        } else {
            if (state.getValue(openProperty) != open)
                body.getLevel().setBlock(root, state.setValue(openProperty, open), 3);
            // The matching upper half is updated separately. Flag 3 notifies neighbours and
            // clients.
            BlockState upper = body.getLevel().getBlockState(root.above());
            BooleanProperty upperOpen = openProperty(upper);
            if (upper.is(state.getBlock()) && upper.hasProperty(DoorBlock.HALF)
                    && upper.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    && upperOpen != null && upper.getValue(upperOpen) != open) {
                body.getLevel().setBlock(root.above(), upper.setValue(upperOpen, open), 3);
            }
        }

        // Re-reads the block to confirm the change took effect. A block that is no longer a lower
        // door also counts as success.
        BlockState result = body.getLevel().getBlockState(root);
        return !isLowerDoor(result) || result.getValue(openProperty) == open;
    }

    /**
     * Walks outward from first. It returns true once the cursor leaves the bounds. It returns
     * false on an unloaded chunk, another door, a collision shape crossed by a one-block segment
     * through the cell centre along outward, or when the step cap is reached.
     */
    private static boolean clearToOutside(BlockGetter level, BlockPos first, Direction outward, BlockPos min, BlockPos max) {
        BlockPos cursor = first;
        Vec3 sampleHalfBlock = Vec3.atLowerCornerOf(outward.getNormal()).scale(0.5);
        for (int i = 0; i < MAX_HULL_SCAN_BLOCKS; i++) {
            if (!inside(cursor, min, max)) return true;
            if (level instanceof Level loadedLevel && !loaded(loadedLevel, cursor)) return false;

            BlockState state = level.getBlockState(cursor);
            if (isDoor(state)) return false;

            VoxelShape collision = state.getCollisionShape(level, cursor);
            if (!collision.isEmpty()) {
                Vec3 center = cursor.getCenter();
                if (collision.clip(center.subtract(sampleHalfBlock), center.add(sampleHalfBlock), cursor) != null)
                    return false;
            }
            cursor = cursor.relative(outward);
        }
        return false;
    }

    private static boolean inside(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    private static boolean isDoor(BlockState state) {
        // Air, trapdoors and fence gates are excluded by class and by tag. Registry paths
        // containing "trapdoor", ignoring underscores, are excluded as well.
        if (state.isAir() || state.getBlock() instanceof TrapDoorBlock || state.getBlock() instanceof FenceGateBlock
                || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.FENCE_GATES))
            return false;
        var key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = key == null ? "" : key.getPath();
        if (path.replace("_", "").contains("trapdoor")) return false;
        // Adapters claim their states before the built-in checks run.
        if (adapter(state) != null) return true;
        // A door needs a door class, tag or path word, plus an open flag and a facing.
        return (state.getBlock() instanceof DoorBlock || state.is(BlockTags.DOORS) || path.contains("door"))
                && openProperty(state) != null && facing(state) != null;
    }

    private static boolean isLowerDoor(BlockState state) {
        if (!isDoor(state)) return false;
        DoorAdapter adapter = adapter(state);
        if (adapter != null) return adapter.root(state);
        // A state without a HALF property is a single-block door and is its own root.
        return !state.hasProperty(DoorBlock.HALF) || state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    private static boolean loaded(Level level, BlockPos pos) {
        // Either an ordinary chunk or a loaded plot chunk counts as loaded.
        return level.hasChunkAt(pos) || SubLevelBlockEntityCollector.isLoadedPlotChunk(level, pos);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BooleanProperty openProperty(BlockState state) {
        // Returns the first boolean property named open or opened, or null if there is none.
        for (Property property : state.getProperties()) {
            if (property instanceof BooleanProperty booleanProperty
                    && ("open".equals(property.getName()) || "opened".equals(property.getName())))
                return booleanProperty;
        }
        return null;
    }

    @Nullable
    private static Direction facing(BlockState state) {
        DoorAdapter adapter = adapter(state);
        // Adapters answer first; otherwise the property named facing is used.
        if (adapter != null) return adapter.facing(state);
        for (Property<?> property : state.getProperties()) {
            if (property instanceof DirectionProperty facingProperty && "facing".equals(property.getName())) {
                return state.getValue(facingProperty);
            }
        }
        return null;
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    @Nullable
    private static DoorAdapter adapter(BlockState state) {
        // A linear scan on every call; the first supporting adapter is returned.
        return ADAPTERS.stream().filter(adapter -> adapter.supports(state)).findFirst().orElse(null);
    }
}
