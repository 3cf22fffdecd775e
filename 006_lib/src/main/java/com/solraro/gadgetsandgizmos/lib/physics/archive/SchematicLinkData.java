/*
 * Keeps per-block-entity link and configuration data intact when a block entity is saved into a
 * schematic and placed again. Schemas are registered by id with a block-entity predicate and held
 * in insertion order. capture copies the listed keys and field paths, then rewrites positions and
 * body ids into template-relative endpoints. It then drops entries whose references could not be
 * resolved, rehashes identity UUIDs and makes world points relative to the source frame origin.
 * restore undoes each step through the placement context's mappings, merges the result into the
 * live block entity's saved NBT and reloads it.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class SchematicLinkData {
    /**
     * KEY holds one compound per matching schema id. REF prefixes the endpoint compound that
     * replaces a reference's original position key; with an empty position key the endpoint is
     * stored under the bare prefix.
     */
    private static final String KEY = "gadgetsngizmos:link_configuration", REF = "gadgetsngizmos:reference:";
    private static final Map<ResourceLocation, Registration> SCHEMAS = new LinkedHashMap<>();

    public enum PositionFormat { LONG, BLOCK_POS, VECTOR, RELATIVE_VECTOR, BODY }

    /**
     * The path is walked from the schema's data, and list elements fan out to every compound in
     * the list. An empty positionKey means the reached compound itself holds the coordinates. A
     * null subLevelKey means the owner's own source body is used.
     */
    public record Reference(List<String> path, String positionKey, String subLevelKey, PositionFormat format) {
        public Reference { path = List.copyOf(path); }
    }

    /**
     * keys are copied whole, fieldPaths copy single nested fields, identityKeys hold UUIDs that
     * are rehashed, worldPointLists lead to lists of absolute points, and detachedKeys are
     * stripped by detached.
     */
    public record Schema(Set<String> keys, List<Reference> references, Set<String> identityKeys, List<List<String>> worldPointLists, Set<String> detachedKeys, List<List<String>> fieldPaths) {
        public Schema { keys = Set.copyOf(keys); references = List.copyOf(references); identityKeys = Set.copyOf(identityKeys); worldPointLists = worldPointLists.stream().map(List::copyOf).toList(); detachedKeys = Set.copyOf(detachedKeys); fieldPaths = fieldPaths.stream().map(List::copyOf).toList(); }

        public Schema(Set<String> keys, List<Reference> references, Set<String> identityKeys, List<List<String>> worldPointLists, Set<String> detachedKeys) { this(keys, references, identityKeys, worldPointLists, detachedKeys, List.of()); }

        public Schema(Set<String> keys, List<Reference> references) { this(keys, references, Set.of(), List.of(), Set.of()); }
    }

    private SchematicLinkData() {}

    /**
     * Throws on any null argument or on an id that is already registered, so a schema can never be
     * silently replaced.
     */
    public static synchronized void register(ResourceLocation id, Predicate<BlockEntity> matches, Schema schema) {
        if (id == null || matches == null || schema == null) throw new IllegalArgumentException("Schematic link schema is missing");
        if (SCHEMAS.putIfAbsent(id, new Registration(matches, schema)) != null) throw new IllegalArgumentException("Schematic link schema is already registered: " + id);
    }

    /**
     * Works on a copy, so src is left unchanged; the detached keys of every matching schema are
     * removed.
     */
    static CompoundTag detached(BlockEntity be, CompoundTag src) {
        var data = src.copy();
        for (var registration : SCHEMAS.values()) {
            if (registration.matches().test(be)) registration.schema().detachedKeys().forEach(data::remove);
        }
        return data;
    }

    static void capture(BlockEntity be, CompoundTag src, CompoundTag safe, UUID sourceId, Collection<SchematicConnectionData.BodyFrame> frames) {
        // Data that already carries a captured configuration is copied verbatim and not normalized
        // a second time.
        if (src.contains(KEY, Tag.TAG_COMPOUND)) { safe.put(KEY, src.getCompound(KEY).copy()); return; }
        var configurations = new CompoundTag();
        for (var entry : SCHEMAS.entrySet()) {
            var registration = entry.getValue();
            if (!registration.matches().test(be)) continue;
            var schema = registration.schema();
            var data = new CompoundTag();
            for (var key : schema.keys()) {
                var value = src.get(key);
                if (value != null) data.put(key, value.copy());
            }
            for (var path : schema.fieldPaths()) copyField(src, data, path);
            // References are rewritten on the copy before pruning, so that entries flagged by
            // normalize as missing are dropped along with their enclosing list element or
            // compound.
            for (var ref : schema.references()) walk(data, ref.path(), tag -> normalize(tag, ref, be.getBlockPos(), sourceId, frames));
            pruneUnavailable(data);
            // Each identity is hashed together with the template ids of all frames, so the same
            // source id gives the same UUID within one capture; restore applies the same hash
            // using the new body UUIDs.
            identities(data, schema.identityKeys(), id -> identity(id, frames.stream().map(SchematicConnectionData.BodyFrame::templateId).toList()));
            // Falls back to the zero vector when no frame matches sourceId, which leaves world
            // points unchanged.
            var origin = frames.stream().filter(frame -> Objects.equals(sourceId, frame.sourceId())).findFirst().map(SchematicConnectionData.BodyFrame::worldOrigin).orElse(Vec3.ZERO);
            for (var path : schema.worldPointLists()) points(data, path, point -> point.subtract(origin));
            configurations.put(entry.getKey().toString(), data);
        }
        // The key is written only when at least one schema matched, so unrelated block entities
        // gain nothing.
        if (!configurations.isEmpty()) safe.put(KEY, configurations);
    }

    static void restore(ServerLevel level, BlockPos pos, CompoundTag saved, SubLevelSchematicSerializationContext ctx, Vec3 target, Quaterniondc rotation) {
        // Nothing happens without a captured configuration or a block entity at pos.
        var configurations = saved.getCompound(KEY); if (configurations.isEmpty()) return;
        var be = level.getBlockEntity(pos); if (be == null) return;
        var prev = SubLevelSchematicSerializationContext.getCurrentContext();
        try {
            // The current serialization context is cleared while the block entity is saved and
            // reloaded, and the finally block always puts the previous context back.
            SubLevelSchematicSerializationContext.setCurrentContext(null);
            var data = be.saveWithFullMetadata(level.registryAccess());
            for (var entry : SCHEMAS.entrySet()) {
                // Only schemas that were captured and still match this block entity are applied.
                if (!configurations.contains(entry.getKey().toString()) || !entry.getValue().matches().test(be)) continue;
                var schema = entry.getValue().schema();
                var config = configurations.getCompound(entry.getKey().toString()).copy();
                for (var ref : schema.references()) walk(config, ref.path(), tag -> place(tag, ref, pos, ctx));
                identities(config, schema.identityKeys(), id -> identity(id, ctx.getMappings().values().stream().map(mapping -> mapping.newUUID()).distinct().toList()));
                // Inverse of capture: the origin-relative point is rotated, then offset by target.
                for (var path : schema.worldPointLists()) points(config, path, worldPoint -> {
                    var point = rotation.transform(new Vector3d(worldPoint.x, worldPoint.y, worldPoint.z));
                    return target.add(point.x, point.y, point.z);
                });
                // Each key is removed first, so a key absent from the configuration also ends up
                // absent from the live data.
                for (var key : schema.keys()) {
                    data.remove(key);
                    var value = config.get(key);
                    if (value != null) data.put(key, value.copy());
                }
                for (var path : schema.fieldPaths()) copyField(config, data, path);
            }
            // The merged NBT is loaded back and marked changed, and SmartBlockEntity instances
            // also send it to clients.
            be.loadWithComponents(data, level.registryAccess()); be.setChanged();
            if (be instanceof SmartBlockEntity smart) smart.sendData();
        } finally { SubLevelSchematicSerializationContext.setCurrentContext(prev); }
    }

    private static void normalize(CompoundTag data, Reference ref, BlockPos owner, UUID sourceId, Collection<SchematicConnectionData.BodyFrame> frames) {
        // BODY references store a body UUID, as an int-array UUID or a string. If no frame has
        // that source id, the key is simply dropped without a missing flag. A malformed string
        // makes UUID.fromString throw.
        if (ref.format() == PositionFormat.BODY) {
            if (!data.hasUUID(ref.positionKey()) && !(data.get(ref.positionKey()) instanceof StringTag)) return;
            var id = data.hasUUID(ref.positionKey()) ? data.getUUID(ref.positionKey()) : UUID.fromString(data.getString(ref.positionKey()));
            var frame = frames.stream().filter(candidate -> id.equals(candidate.sourceId())).findFirst().orElse(null);
            var stringId = data.get(ref.positionKey()) instanceof StringTag;
            data.remove(ref.positionKey()); if (frame == null) return;
            var endpoint = new CompoundTag(); endpoint.putUUID("Body", frame.templateId()); endpoint.putBoolean("StringId", stringId);
            data.put(REF + ref.positionKey(), endpoint); return;
        }
        // The empty-key case copies the compound, so the Encoding stored below does not alias data
        // that is about to be edited.
        var raw = ref.positionKey().isEmpty() ? data.copy() : data.get(ref.positionKey());
        var point = position(raw, ref.format());
        if (point == null) return;
        // Turns the offset into an absolute position, e.g. offset (1,0,-2) at owner (10,64,5)
        // gives (11,64,3).
        if (ref.format() == PositionFormat.RELATIVE_VECTOR) point = point.add(Vec3.atLowerCornerOf(owner));
        var id = sourceId; var stringId = false;
        if (ref.subLevelKey() != null) {
            if (data.hasUUID(ref.subLevelKey())) id = data.getUUID(ref.subLevelKey());
            else if (data.get(ref.subLevelKey()) instanceof StringTag value) { id = UUID.fromString(value.getAsString()); stringId = true; }
        }
        var endpoint = SchematicConnectionData.reference(id, BlockPos.containing(point), frames);
        if (ref.positionKey().isEmpty()) { for (var field : List.of("x", "y", "z", "X", "Y", "Z")) data.remove(field); } else data.remove(ref.positionKey());
        if (ref.subLevelKey() != null) data.remove(ref.subLevelKey());
        // The flag makes pruneUnavailable drop the enclosing entry; the position and sub-level
        // keys are already gone.
        if (endpoint == null) { data.putBoolean("gadgetsngizmos:missing_reference", true); return; }
        var floor = BlockPos.containing(point);
        // Fraction within the block, e.g. point (11.5,64.25,-0.5) floors to (11,64,-1), giving Dx
        // 0.5, Dy 0.25 and Dz 0.5.
        endpoint.putDouble("Dx", point.x - floor.getX()); endpoint.putDouble("Dy", point.y - floor.getY()); endpoint.putDouble("Dz", point.z - floor.getZ());
        // The raw tag is kept so that encode can rebuild the same shape and case when the
        // schematic is placed.
        endpoint.put("Encoding", raw.copy()); endpoint.putBoolean("StringId", stringId);
        data.put(REF + ref.positionKey(), endpoint);
    }

    private static void place(CompoundTag data, Reference ref, BlockPos owner, SubLevelSchematicSerializationContext ctx) {
        var key = REF + ref.positionKey();
        if (!data.contains(key, Tag.TAG_COMPOUND)) return;
        var endpoint = data.getCompound(key);
        if (ref.format() == PositionFormat.BODY) {
            // The endpoint is always removed; the body id is written back only when the context
            // maps the template id, in the string or UUID form that was captured.
            var mapping = endpoint.hasUUID("Body") ? ctx.getMapping(endpoint.getUUID("Body")) : null; data.remove(key); if (mapping == null) return;
            if (endpoint.getBoolean("StringId")) data.putString(ref.positionKey(), mapping.newUUID().toString()); else data.putUUID(ref.positionKey(), mapping.newUUID());
            return;
        }
        // An unresolved endpoint is removed and no position is written back.
        var mapped = SchematicConnectionData.resolve(endpoint, ctx); data.remove(key); if (mapped == null) return;
        var point = Vec3.atLowerCornerOf(mapped).add(endpoint.getDouble("Dx"), endpoint.getDouble("Dy"), endpoint.getDouble("Dz"));
        if (ref.format() == PositionFormat.RELATIVE_VECTOR) point = point.subtract(Vec3.atLowerCornerOf(owner));
        var encoded = encode(point, ref.format(), endpoint.get("Encoding"));
        // An empty position key means the coordinate fields are merged straight into the reached
        // compound.
        if (ref.positionKey().isEmpty() && encoded instanceof CompoundTag fields) fields.getAllKeys().forEach(field -> data.put(field, fields.get(field).copy()));
        else data.put(ref.positionKey(), encoded);
        if (ref.subLevelKey() != null) {
            // Writes the new UUID of the endpoint's Body mapping, in the same string or UUID form
            // that was captured.
            var id = ctx.getMapping(endpoint.getUUID("Body")).newUUID();
            if (endpoint.getBoolean("StringId")) data.putString(ref.subLevelKey(), id.toString()); else data.putUUID(ref.subLevelKey(), id);
        }
    }

    /**
     * Accepts a packed long (only for LONG), a 3-int array, a compound holding a V list or X/Y/Z
     * or x/y/z (upper case is preferred per axis), or a 3-element list. Anything else gives null.
     * Int-array UUIDs have four ints, so they never parse as positions.
     */
    private static Vec3 position(Tag raw, PositionFormat format) {
        if (raw == null) return null;
        if (format == PositionFormat.LONG && raw instanceof LongTag longTag) return Vec3.atLowerCornerOf(BlockPos.of(longTag.getAsLong()));
        if (raw instanceof IntArrayTag intArray) { var xyz = intArray.getAsIntArray(); return xyz.length == 3 ? new Vec3(xyz[0], xyz[1], xyz[2]) : null; }
        if (raw instanceof CompoundTag compound) {
            if (compound.contains("V", Tag.TAG_LIST)) return position(compound.get("V"), PositionFormat.VECTOR);
            var x = compound.contains("X") ? "X" : "x"; var y = compound.contains("Y") ? "Y" : "y"; var z = compound.contains("Z") ? "Z" : "z";
            return compound.contains(x) && compound.contains(y) && compound.contains(z) ? new Vec3(compound.getDouble(x), compound.getDouble(y), compound.getDouble(z)) : null;
        }
        if (raw instanceof ListTag list && list.size() == 3) return new Vec3(list.getDouble(0), list.getDouble(1), list.getDouble(2));
        return null;
    }

    /**
     * LONG always packs the block position. Otherwise the original shape wins: int arrays lose the
     * fraction, lists keep doubles, and V wrappers are rebuilt recursively. BLOCK_POS uses the
     * standard block-position writer, and the fallback compound keeps upper-case keys when the
     * original had X.
     */
    private static Tag encode(Vec3 point, PositionFormat format, Tag original) {
        var pos = BlockPos.containing(point);
        if (format == PositionFormat.LONG) return LongTag.valueOf(pos.asLong());
        if (original instanceof IntArrayTag) return new IntArrayTag(new int[]{pos.getX(), pos.getY(), pos.getZ()});
        if (original instanceof ListTag) { var list = new ListTag(); list.add(DoubleTag.valueOf(point.x)); list.add(DoubleTag.valueOf(point.y)); list.add(DoubleTag.valueOf(point.z)); return list; }
        if (original instanceof CompoundTag compound && compound.contains("V", Tag.TAG_LIST)) { var tag = new CompoundTag(); tag.put("V", encode(point, PositionFormat.VECTOR, compound.get("V"))); return tag; }
        if (format == PositionFormat.BLOCK_POS) return NbtUtils.writeBlockPos(pos);
        var tag = new CompoundTag(); var upper = original instanceof CompoundTag originalCompound && originalCompound.contains("X");
        tag.putDouble(upper ? "X" : "x", point.x); tag.putDouble(upper ? "Y" : "y", point.y); tag.putDouble(upper ? "Z" : "z", point.z);
        return tag;
    }

    /**
     * A missing key or a non-compound value ends that branch silently, so an absent path does
     * nothing.
     */
    private static void walk(CompoundTag data, List<String> path, Consumer<CompoundTag> action) {
        if (path.isEmpty()) { action.accept(data); return; }
        var child = data.get(path.getFirst()); var tail = path.subList(1, path.size());
        if (child instanceof CompoundTag tag) walk(tag, tail, action);
        else if (child instanceof ListTag list) for (var raw : list) if (raw instanceof CompoundTag tag) walk(tag, tail, action);
    }

    /**
     * Walks to the parent of the last path element and replaces each list entry that parses as a
     * vector in place, keeping that entry's original shape; other entries are left untouched.
     */
    private static void points(CompoundTag data, List<String> path, UnaryOperator<Vec3> transform) {
        if (path.isEmpty()) return;
        walk(data, path.subList(0, path.size() - 1), tag -> {
            var key = path.getLast(); var found = tag.get(key);
            if (!(found instanceof ListTag list)) return;
            for (int idx = 0; idx < list.size(); idx++) {
                var raw = list.get(idx); var point = position(raw, PositionFormat.VECTOR);
                if (point != null) list.set(idx, encode(transform.apply(point), PositionFormat.VECTOR, raw));
            }
        });
    }

    private static void identities(CompoundTag data, Set<String> keys, UnaryOperator<UUID> transform) {
        // Iterates over a snapshot of the keys while values are replaced. Matching keys that are
        // neither UUIDs nor strings are left alone, and a malformed UUID string throws with the
        // key name.
        for (var key : List.copyOf(data.getAllKeys())) {
            var raw = data.get(key);
            if (keys.contains(key)) {
                if (data.hasUUID(key)) data.putUUID(key, transform.apply(data.getUUID(key)));
                else if (raw instanceof StringTag) {
                    try { data.putString(key, transform.apply(UUID.fromString(raw.getAsString())).toString()); }
                    catch (IllegalArgumentException err) { throw new IllegalArgumentException("Invalid schematic link identity: " + key, err); }
                }
            } else if (raw instanceof CompoundTag tag) identities(tag, keys, transform);
            else if (raw instanceof ListTag list) for (var child : list) if (child instanceof CompoundTag tag) identities(tag, keys, transform);
        }
    }

    // Derives a stable UUID from the id and the sorted set of body ids it belongs with.
    private static UUID identity(UUID id, Collection<UUID> bodies) {
        // Ids a and b give the roster "a:b" in string order, hashed with id as "id:a:b" into a
        // name-based UUID, so the order of the input collection has no effect.
        var roster = bodies.stream().distinct().sorted(Comparator.comparing(UUID::toString)).map(UUID::toString).collect(Collectors.joining(":"));
        return UUID.nameUUIDFromBytes((id + ":" + roster).getBytes(StandardCharsets.UTF_8));
    }

    private static void pruneUnavailable(CompoundTag data) {
        // Only top-level values are checked. List elements are removed from the end so the
        // remaining indices stay valid, and whole compounds go when the flag appears anywhere
        // inside them.
        for (var key : List.copyOf(data.getAllKeys())) {
            var raw = data.get(key);
            if (raw instanceof ListTag list) {
                for (var idx = list.size() - 1; idx >= 0; idx--) if (missing(list.get(idx))) list.remove(idx);
            } else if (raw instanceof CompoundTag tag && missing(tag)) data.remove(key);
        }
        data.remove("gadgetsngizmos:missing_reference");
    }

    private static boolean missing(Tag raw) {
        // True when the flag is set at any depth, through nested compounds and lists.
        if (raw instanceof CompoundTag tag) return tag.getBoolean("gadgetsngizmos:missing_reference") || tag.getAllKeys().stream().anyMatch(key -> missing(tag.get(key)));
        if (raw instanceof ListTag list) for (var child : list) if (missing(child)) return true;
        return false;
    }

    /**
     * Missing source compounds read as empty, so an absent value removes the destination key.
     * Intermediate destination compounds are still created.
     */
    private static void copyField(CompoundTag src, CompoundTag destination, List<String> path) {
        if (path.isEmpty()) return;
        var from = src; var to = destination;
        for (int idx = 0; idx < path.size() - 1; idx++) {
            var key = path.get(idx); from = from.getCompound(key);
            if (!to.contains(key, Tag.TAG_COMPOUND)) to.put(key, new CompoundTag());
            to = to.getCompound(key);
        }
        var key = path.getLast(); to.remove(key); var value = from.get(key); if (value != null) to.put(key, value.copy());
    }

    /**
     * Pairs the predicate that selects block entities with the schema applied to them.
     */
    private record Registration(Predicate<BlockEntity> matches, Schema schema) {}
}
