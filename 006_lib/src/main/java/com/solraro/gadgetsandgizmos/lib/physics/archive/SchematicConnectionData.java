/*
 * Turns Create chain conveyor connections and belt controller links into references that name a
 * body frame's template id and an offset inside that frame, and turns them back into level
 * positions on restore. capture first hands over to SchematicLinkData, then either copies a
 * connection tag already present in the source or builds a new one, and removes the raw position
 * fields from the safe copy. restore also hands over first, then rebuilds the chain list or belt
 * controller from the resolved references. reference picks the frame that holds a position,
 * preferring frames of a given source.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * Connection endpoints are stored as the template id of the containing body
 * frame together with an offset within that frame; restoring maps that id
 * through the schematic serialization context.
 */
public final class SchematicConnectionData {
    /**
     * Key under which connection data is stored in both the source and safe tags.
     */
    public static final String TAG_KEY = "gadgetsngizmos:connections";

    private SchematicConnectionData() {
    }

    /**
     * Describes a box of blocks starting at origin and spanning size along each axis; worldOrigin
     * defaults to zero.
     */
    public record BodyFrame(
            UUID sourceId,
            UUID templateId,
            BlockPos origin,
            BlockPos size,
            Vec3 worldOrigin
    ) {
        public BodyFrame(final UUID sourceId, final UUID templateId, final BlockPos origin, final BlockPos size) {
            this(sourceId, templateId, origin, size, Vec3.ZERO);
        }

        public BodyFrame {
            // Immutable copies keep a mutable position passed by the caller from changing the
            // frame later.
            origin = origin.immutable();
            size = size.immutable();
        }

        /**
         * The box is half-open: with origin (10,0,0) and size (2,1,1), (11,0,0) is inside, but
         * (12,0,0) gives local x 2, which is not below 2, so it is outside.
         */
        public boolean contains(final BlockPos pos) {
            final BlockPos local = pos.subtract(this.origin);
            return local.getX() >= 0 && local.getY() >= 0 && local.getZ() >= 0
                    && local.getX() < this.size.getX()
                    && local.getY() < this.size.getY()
                    && local.getZ() < this.size.getZ();
        }
    }

    /**
     * Captures chain conveyor and belt connections as frame-relative references.
     * Endpoints outside the given frames are not stored.
     */
    public static void capture(
            final ServerLevel level,
            final BlockEntity be,
            final CompoundTag src,
            final CompoundTag safe,
            final Collection<BodyFrame> frames
    ) {
        // Without a source id, frames are matched only in the collection's iteration order.
        capture(level, be, src, safe, null, frames);
    }

    public static void capture(
            final ServerLevel level,
            final BlockEntity be,
            final CompoundTag src,
            final CompoundTag safe,
            final UUID sourceId,
            final Collection<BodyFrame> frames
    ) {
        // A null block entity leaves both tags untouched, including link data.
        if (be == null) return;
        SchematicLinkData.capture(be, src, safe, sourceId, frames);
        // Connection data already in the source tag is copied as is, and the raw Connections or
        // Controller fields are dropped, instead of being derived again from the live entity.
        if (src.contains(TAG_KEY, Tag.TAG_COMPOUND)) {
            safe.put(TAG_KEY, src.getCompound(TAG_KEY).copy());
            if (be instanceof ChainConveyorBlockEntity) safe.remove("Connections");
            if (be instanceof BeltBlockEntity) safe.remove("Controller");
            return;
        }

        final CompoundTag data = new CompoundTag();
        if (be instanceof ChainConveyorBlockEntity chain) {
            final ListTag endpoints = new ListTag();
            // Offsets are added to the conveyor's position to get absolute targets; targets
            // outside every frame are dropped, so the endpoint list may be shorter or empty.
            for (final BlockPos offset : chain.connections) {
                final CompoundTag reference = reference(
                        sourceId,
                        chain.getBlockPos().offset(offset),
                        frames
                );
                if (reference != null) endpoints.add(reference);
            }
            data.putString("Type", "chain");
            data.put("Endpoints", endpoints);
            safe.remove("Connections");
        } else if (be instanceof BeltBlockEntity belt) {
            final CompoundTag controller = reference(sourceId, belt.getController(), frames);
            // When the controller lies outside every frame, the method returns before writing any
            // connection tag, and Controller stays in the safe tag.
            if (controller == null) return;
            final CompoundTag raw = new CompoundTag();
            // The full belt state is written into a scratch tag, and only those listed keys that
            // are present are copied.
            belt.write(raw, level.registryAccess(), false);
            for (final String key : List.of("IsController", "Length", "Index", "Casing", "Covered", "Dye")) {
                final Tag value = raw.get(key);
                if (value != null) data.put(key, value.copy());
            }
            data.putString("Type", "belt");
            data.put("Controller", controller);
            safe.remove("Controller");
        } else {
            return;
        }
        // Replaces any connection tag the safe copy already held with the newly built one.
        safe.put(TAG_KEY, data);
    }

    public static void restore(
            final ServerLevel level,
            final BlockPos pos,
            final CompoundTag saved,
            final SubLevelSchematicSerializationContext ctx
    ) {
        // Uses a zero world origin and the identity rotation.
        restore(level, pos, saved, ctx, Vec3.ZERO, new Quaterniond());
    }

    public static void restore(
            final ServerLevel level,
            final BlockPos pos,
            final CompoundTag saved,
            final SubLevelSchematicSerializationContext ctx,
            final Vec3 worldOrigin,
            final Quaterniondc worldRotation
    ) {
        // Link data is restored first, before chain or belt connections are rebuilt.
        SchematicLinkData.restore(level, pos, saved, ctx, worldOrigin, worldRotation);
        // A missing key gives an empty compound, so Type reads as an empty string and neither
        // branch runs.
        final CompoundTag data = saved.getCompound(TAG_KEY);
        final BlockEntity be = level.getBlockEntity(pos);
        if ("chain".equals(data.getString("Type")) && be instanceof ChainConveyorBlockEntity chain) {
            // The list is rebuilt from scratch; endpoints that fail to resolve, or that do not
            // land on a chain conveyor, are lost.
            chain.connections.clear();
            for (final Tag raw : data.getList("Endpoints", Tag.TAG_COMPOUND)) {
                if (!(raw instanceof CompoundTag reference)) continue;
                final BlockPos linked = resolve(reference, ctx);
                if (linked != null && level.getBlockEntity(linked) instanceof ChainConveyorBlockEntity) {
                    // Connections are stored relative to this conveyor, so each resolved position
                    // is converted back into an offset.
                    chain.connections.add(linked.subtract(pos));
                }
            }
            chain.connectionStats = null;
            chain.notifyUpdate();
        } else if ("belt".equals(data.getString("Type")) && be instanceof BeltBlockEntity belt) {
            final BlockPos controller = resolve(data.getCompound("Controller"), ctx);
            // If the controller does not resolve to a belt, this belt is left exactly as it was.
            if (controller == null || !(level.getBlockEntity(controller) instanceof BeltBlockEntity)) return;
            // Type and Controller are removed so that only the copied belt keys go through the
            // normal load; the controller, length and index are then set directly.
            final CompoundTag config = data.copy();
            config.remove("Type");
            config.remove("Controller");
            belt.loadWithComponents(config, level.registryAccess());
            belt.setController(controller);
            // A missing Length or Index reads as zero.
            belt.beltLength = data.getInt("Length");
            belt.index = data.getInt("Index");
            belt.notifyUpdate();
        }
    }

    public static CompoundTag reference(
            final BlockPos pos,
            final Collection<BodyFrame> frames
    ) {
        return reference(null, pos, frames);
    }

    public static CompoundTag reference(
            final UUID sourceId,
            final BlockPos pos,
            final Collection<BodyFrame> frames
    ) {
        // A null position, such as a belt with no controller, or null frames gives no reference.
        if (pos == null || frames == null) return null;
        if (sourceId != null) {
            for (final BodyFrame frame : frames) {
                // A frame from the matching source wins; the recursive call with that single frame
                // builds its reference.
                if (sourceId.equals(frame.sourceId()) && frame.contains(pos)) {
                    return reference(pos, List.of(frame));
                }
            }
        }
        // Otherwise the first containing frame in collection order is used; a position in no frame
        // yields null.
        for (final BodyFrame frame : frames) {
            if (!frame.contains(pos)) continue;
            final CompoundTag reference = new CompoundTag();
            reference.putUUID("Body", frame.templateId());
            // For origin (10,0,0), position (12,3,4) stores the offset (2,3,4) packed as a long.
            reference.putLong("Pos", pos.subtract(frame.origin()).asLong());
            return reference;
        }
        return null;
    }

    public static BlockPos resolve(
            final CompoundTag reference,
            final SubLevelSchematicSerializationContext ctx
    ) {
        // Null is returned when there is no context, when either field is missing, or when the
        // context has no mapping for the template id.
        if (ctx == null || !reference.hasUUID("Body") || !reference.contains("Pos", Tag.TAG_LONG)) return null;
        final var mapping = ctx.getMapping(reference.getUUID("Body"));
        return mapping == null
                ? null
                : mapping.transform().apply(BlockPos.of(reference.getLong("Pos")));
    }
}
