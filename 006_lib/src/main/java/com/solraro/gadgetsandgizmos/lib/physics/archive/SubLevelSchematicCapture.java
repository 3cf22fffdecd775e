/*
 * Turns a connected assembly of server sublevels into a SubLevelSchematic. The bodies come from
 * the assembly topology and from physical connections. Each body passes limit checks and a
 * caller-supplied validator, then `read` collects its non-air blocks into a `Captured` record.
 * `template` then places every body relative to the root body's world-space minimum corner, gives
 * each body a fresh UUID, builds block data under a per-body SAVE context and rebases joint
 * anchors. Callers must be on the server game thread and outside a physics step.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import com.solraro.gadgetsandgizmos.lib.access.WorldAccessPolicy;
import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.physics.SableAssemblyTopologyApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicalConnectionApi;
import com.solraro.gadgetsandgizmos.lib.scm.ShipPermission;
import com.solraro.gadgetsandgizmos.lib.scm.ShipPermissionManager;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SubLevelSchematicCapture {
    private SubLevelSchematicCapture() {}

    /**
     * Rejects NaN, infinite, zero and negative ranges, then delegates with a validator bound to
     * this player, so each body is also checked for distance, permission and protection.
     */
    public static SubLevelSchematic capture(ServerPlayer player, UUID rootId, double range, int maximumBodies, int maximumBlocks) {
        var level = player.serverLevel();
        if (!Double.isFinite(range) || range <= 0.0)
            throw new IllegalArgumentException("Invalid schematic capture range");
        return capture(level, rootId, maximumBodies, maximumBlocks, body -> validate(player, body, range));
    }

    /**
     * Bodies are kept in a LinkedHashMap in discovery order: topology bodies first, then bodies
     * that are only physically connected. Blocks are captured and laid out in this same order.
     */
    public static SubLevelSchematic capture(ServerLevel level, UUID rootId, int maximumBodies, int maximumBlocks, Consumer<ServerSubLevel> validate) {
        if (!level.getServer().isSameThread() || SubLevelPhysicsSystem.IN_PHYSICS_STEP)
            throw new IllegalStateException("Schematic capture requires the server game thread");
        if (maximumBodies < 1 || maximumBlocks < 1 || validate == null)
            throw new IllegalArgumentException("Invalid schematic capture limits");
        var topology = SableAssemblyTopologyApi.discover(level, rootId);
        var connected = new LinkedHashMap<UUID, ServerSubLevel>();
        topology.loadedBodies().forEach(loaded -> connected.put(loaded.getUniqueId(), loaded));
        // putIfAbsent keeps the topology entry when an id appears in both sources, and ids that do
        // not resolve to a ServerSubLevel are skipped.
        for (var id : SablePhysicalConnectionApi.connectedBodyIds(level, connected.keySet()))
            if (SableLevelApi.subLevel(level, id) instanceof ServerSubLevel body)
                connected.putIfAbsent(id, body);
        var bodies = List.copyOf(connected.values());
        // The availability check runs only after collection, so an unavailable topology fails even
        // when physical connections found bodies.
        if (!topology.available() || bodies.isEmpty()) throw new IllegalArgumentException("Sublevel is unavailable");
        if (bodies.size() > maximumBodies) throw new IllegalArgumentException("Assembly exceeds the schematic body limit");
        var captures = new ArrayList<Captured>();
        // Running block total shared across bodies. With maximumBlocks 1000 and a first body of
        // 600 blocks, the second body gets a budget of 400, and its 401st block throws.
        var count = 0;
        // The caller's serialization context is saved, nulled while blocks are read, and restored
        // in the finally block even when a check throws.
        var prev = SubLevelSchematicSerializationContext.getCurrentContext();
        try {
            SubLevelSchematicSerializationContext.setCurrentContext(null);
            for (var body : bodies) {
                // Removal and building state are rechecked here because the ServerLevel overload
                // accepts any validator, not just the player one.
                if (body.isRemoved() || SubLevelConstructionState.isBuilding(body))
                    throw new IllegalArgumentException("A schematic source body is unavailable or still building");
                if (!body.getPlot().getContraptions().isEmpty())
                    throw new IllegalArgumentException("Disassemble moving Create contraptions before saving a schematic");
                validate.accept(body);
                var captured = read(body, maximumBlocks - count);
                count += captured.blocks().size();
                captures.add(captured);
            }
            // template runs inside the try, so the context stays null until template installs its
            // own per-body contexts.
            return template(level, rootId, captures);
        } finally {
            SubLevelSchematicSerializationContext.setCurrentContext(prev);
        }
    }

    /**
     * Each failed check throws IllegalArgumentException with a user-facing message, and the first
     * failure aborts the whole capture.
     */
    private static void validate(ServerPlayer player, ServerSubLevel body, double range) {
        var level = player.serverLevel();
        var point = SubLevelArchiveApi.position(body);
        if (body.isRemoved() || body.getLevel() != level) throw new IllegalArgumentException("A connected sublevel is unavailable");
        if (SubLevelConstructionState.isBuilding(body)) throw new IllegalArgumentException("Wait for schematic construction to finish");
        // Compares squared distances to avoid a square root. With range 64, a body is rejected
        // when its squared distance exceeds 4096.
        if (point.distanceToSqr(player.position()) > range * range) throw new IllegalArgumentException("Assembly is outside schematic capture range");
        if (!ShipPermissionManager.get(player.server).allows(body.getUniqueId(), player.getUUID(), ShipPermission.STORE))
            throw new IllegalArgumentException("Ship schematic permission denied");
        if (!WorldAccessPolicy.canAccess(player, level, body.getUniqueId(), BlockPos.containing(point)))
            throw new IllegalArgumentException("Assembly contains protected sublevels");
        if (!body.getPlot().getContraptions().isEmpty())
            throw new IllegalArgumentException("Disassemble moving Create contraptions before saving a schematic");
        // Caps each body at 256 loaded plot chunks.
        if (body.getPlot().getLoadedChunks().size() > 256)
            throw new IllegalArgumentException("Sublevel exceeds the loaded chunk limit");
    }

    /**
     * Holds a block's plot-space position and state, its block entity or null, and its saved NBT.
     * The NBT is an empty tag when there is no block entity.
     */
    private record SavedBlock(BlockPos pos, BlockState state, BlockEntity be, CompoundTag data) {}
    /**
     * min and size give the body's block bounds in plot coordinates, and corner is min transformed
     * by the body's logical pose.
     */
    private record Captured(ServerSubLevel body, Pose3d pose, BlockPos min, BlockPos size, Vec3 corner, List<SavedBlock> blocks) {}

    /**
     * remaining is this body's share of the block budget. The limit is enforced inside the
     * findBlocks callback, so an oversized body fails midway through the scan.
     */
    private static Captured read(ServerSubLevel body, int remaining) {
        var blocks = new ArrayList<SavedBlock>();
        for (var holder : body.getPlot().getLoadedChunks()) {
            var chunk = holder.getChunk();
            if (chunk == null) throw new IllegalArgumentException("A schematic source chunk is unavailable");
            chunk.findBlocks(state -> !state.isAir(), (pos, state) -> {
                if (blocks.size() >= remaining) throw new IllegalArgumentException("Assembly exceeds the schematic block limit");
                // Block entities are fetched or created only for states that declare one, and
                // their full-metadata NBT is captured now, while the context is null.
                var be = state.hasBlockEntity() ? SubLevelBlockEntityCollector.getOrCreateBlockEntity(body, pos) : null;
                var data = be == null ? new CompoundTag() : be.saveWithFullMetadata(body.getLevel().registryAccess());
                // The position is copied with immutable() so the stored value stays fixed even if
                // the callback's position object is reused.
                blocks.add(new SavedBlock(pos.immutable(), state, be, data));
            });
        }
        if (blocks.isEmpty()) throw new IllegalArgumentException("A schematic source body has no blocks");
        var bounds = dev.ryanhcode.sable.companion.math.BoundingBox3i.from(blocks.stream().map(SavedBlock::pos).toList());
        var min = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
        // Bounds are inclusive: minX 10 and maxX 12 give a width of 3.
        var size = new BlockPos(bounds.maxX() - bounds.minX() + 1, bounds.maxY() - bounds.minY() + 1, bounds.maxZ() - bounds.minZ() + 1);
        // Each axis is capped at 512 blocks, independent of the block count limit.
        var maximum = 512;
        if (size.getX() > maximum || size.getY() > maximum || size.getZ() > maximum)
            throw new IllegalArgumentException("Schematic dimensions exceed the limit");
        // Copies the logical pose so the record keeps a fixed snapshot.
        var pose = new Pose3d().set(body.logicalPose());
        var point = pose.transformPosition(new Vector3d(min.getX(), min.getY(), min.getZ()));
        return new Captured(body, pose, min, size, new Vec3(point.x, point.y, point.z), blocks);
    }

    private static SubLevelSchematic template(ServerLevel level, UUID rootId, List<Captured> captures) {
        // The root body's corner becomes the schematic origin. orElseThrow fails if the root is
        // not among the captured bodies.
        var anchor = captures.stream().filter(candidate -> candidate.body().getUniqueId().equals(rootId)).findFirst().orElseThrow().corner();
        var originals = new LinkedHashMap<UUID, Captured>();
        var mappings = new LinkedHashMap<UUID, SubLevelSchematicSerializationContext.SchematicMapping>();
        for (var captured : captures) {
            var id = captured.body().getUniqueId();
            originals.put(id, captured);
            var corner = captured.corner().subtract(anchor);
            // Each mapping pairs the body's offset from the anchor and its orientation with a new
            // random UUID and a plot-to-local transform. With min (100,64,-20), plot block
            // (103,65,-20) maps to (3,1,0).
            mappings.put(id, new SubLevelSchematicSerializationContext.SchematicMapping(new Vector3d(corner.x, corner.y, corner.z), captured.pose().orientation(), UUID.randomUUID(), pos -> pos.subtract(captured.min())));
        }
        // These frames let SchematicConnectionData.capture translate references that point into
        // any captured body.
        var frames = captures.stream().map(candidate -> new SchematicConnectionData.BodyFrame(candidate.body().getUniqueId(), mappings.get(candidate.body().getUniqueId()).newUUID(), candidate.min(), candidate.size(), anchor)).toList();
        var bodies = new ArrayList<SubLevelSchematic.Body>();
        var prev = SubLevelSchematicSerializationContext.getCurrentContext();
        try {
        for (var captured : captures) {
            // Builds a SAVE context bounded by this body's own blocks but carrying every body's
            // mapping, so cross-body references can be remapped.
            var ctx = new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.SAVE, dev.ryanhcode.sable.companion.math.BoundingBox3i.from(captured.blocks().stream().map(SavedBlock::pos).toList()));
            ctx.getMappings().putAll(mappings);
            ctx.setPlaceTransform(pos -> pos.subtract(captured.min()));
            ctx.setSetupTransform(pos -> pos.subtract(captured.min()));
            // Installs the context so code run during SchematicBlockData.safe and connection
            // capture sees it. The finally block below restores the caller's context.
            SubLevelSchematicSerializationContext.setCurrentContext(ctx);
            var blocks = new ArrayList<SubLevelSchematic.Block>();
            for (var block : captured.blocks()) {
                var safe = SchematicBlockData.safe(level, block.state(), block.be());
                SchematicConnectionData.capture(level, block.be(), block.data(), safe, captured.body().getUniqueId(), frames);
                blocks.add(new SubLevelSchematic.Block(block.pos().subtract(captured.min()), block.state(), safe));
            }
            // Stores the body under its new UUID, with the anchor-relative corner, orientation,
            // size and local blocks.
            bodies.add(new SubLevelSchematic.Body(mappings.get(captured.body().getUniqueId()).newUUID(), captured.corner().subtract(anchor), captured.pose().orientation(), captured.size(), blocks));
        }
        } finally {
            SubLevelSchematicSerializationContext.setCurrentContext(prev);
        }
        var joints = new ArrayList<SubLevelSchematic.Joint>();
        for (var captured : captures)
            for (var joint : SubLevelSchematicJoints.retained(captured.body())) {
                var first = originals.get(joint.first());
                var second = originals.get(joint.second());
                if (first == null || second == null) throw new IllegalArgumentException("Schematic weld is missing a connected body");
                // Joint ends are renamed to the new UUIDs, and each anchor is shifted by its own
                // body's min into that body's local frame.
                joints.add(new SubLevelSchematic.Joint(mappings.get(joint.first()).newUUID(), mappings.get(joint.second()).newUUID(), joint.type(), joint.firstAnchor().subtract(Vec3.atLowerCornerOf(first.min())), joint.secondAnchor().subtract(Vec3.atLowerCornerOf(second.min())), joint.orientation(), joint.firstAxis(), joint.secondAxis()));
            }
        return new SubLevelSchematic(bodies, joints);
    }
}
