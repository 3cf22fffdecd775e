/*
 * Holds up to MAX_STREAMS display snapshots keyed by link id and exposes each one to the graph as
 * a target with the same fixed ports. accept inserts or replaces snapshots. schemaRevision
 * increases when a stream is added or removed, or when a stream's label changes, but plain content
 * updates leave it as it is. read answers a port query for one stream, and save and load
 * round-trip the catalog through a ListTag.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import com.solraro.gadgetsandgizmos.lib.graph.GraphTargetPortLayout;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Bounded catalog of graph-addressable Display Link streams. */
public final class DisplayLinkInbox {
    public static final int MAX_STREAMS = 64;
    /**
     * Every stream target shares this port list. Apart from exec, the port ids match the field
     * names that read handles, and read returns null for exec.
     */
    private static final List<GraphTargetPortLayout.Port> PORTS = List.of(
            port("exec", "Updated", "exec"), port("text", "Text", "string"),
            port("lines", "Lines", "list"), port("value", "Value", "any"),
            port("line_count", "Line Count", "number"),
            port("target_line", "Target Line", "number"),
            port("source_name", "Source Name", "string"),
            port("source_type", "Source Type", "string"),
            port("updated_tick", "Updated Tick", "number"),
            port("sequence", "Sequence", "number"));

    /**
     * Insertion order makes layout and save list streams in the order they first arrived, and
     * replacing a snapshot keeps its position.
     */
    private final Map<UUID, DisplayLinkData.Snapshot> streams = new LinkedHashMap<>();
    private long schemaRevision;

    public boolean accept(DisplayLinkData.Snapshot snapshot) {
        // Since && binds tighter than ||, a snapshot for an id already present is always accepted,
        // even at capacity. A new id is refused once 64 streams exist.
        if (snapshot == null || !streams.containsKey(snapshot.id())
                && streams.size() >= MAX_STREAMS) return false;
        DisplayLinkData.Snapshot previous = streams.put(snapshot.id(), snapshot);
        // A text update from the same link, with the same source name and position, keeps the
        // revision unchanged because the label is the same.
        if (previous == null || !label(previous).equals(label(snapshot))) schemaRevision++;
        return true;
    }

    public long schemaRevision() { return schemaRevision; }
    public List<DisplayLinkData.Snapshot> streams() { return List.copyOf(streams.values()); }
    public boolean removeIf(Predicate<DisplayLinkData.Snapshot> removed) {
        // Calling removeIf on the values view deletes the matching entries from the map itself.
        boolean changed = streams.values().removeIf(removed);
        if (changed) schemaRevision++;
        return changed;
    }

    public GraphTargetPortLayout.Layout layout() {
        return GraphTargetPortLayout.compose(streams.values().stream()
                .map(snapshot -> new GraphTargetPortLayout.Target(
                        snapshot.id().toString(), label(snapshot), PORTS))
                .toList(), false);
    }

    public GraphValue read(String candidate, String field) {
        DisplayLinkData.Snapshot snapshot;
        // A candidate that is not valid UUID text gives null instead of an exception, and so does
        // an id that is not in the catalog.
        try { snapshot = streams.get(UUID.fromString(candidate)); }
        catch (IllegalArgumentException error) { return null; }
        if (snapshot == null) return null;
        return switch (field) {
            case "text" -> GraphValue.string(snapshot.text());
            case "lines" -> GraphValue.list(snapshot.lines());
            // Parses the first line: " 42 " becomes the number 42, while "abc" or "NaN" stay
            // strings because they fail to parse or are not finite.
            case "value" -> parsedValue(snapshot.lines().isEmpty() ? "" : snapshot.lines().getFirst());
            case "line_count" -> GraphValue.number(snapshot.lines().size());
            case "target_line" -> GraphValue.number(snapshot.targetLine());
            case "source_name" -> GraphValue.string(snapshot.sourceName());
            case "source_type" -> GraphValue.string(snapshot.sourceType());
            case "updated_tick" -> GraphValue.number(snapshot.updatedTick());
            case "sequence" -> GraphValue.number(snapshot.sequence());
            default -> null;
        };
    }

    public ListTag save() {
        ListTag tag = new ListTag();
        streams.values().forEach(snapshot -> tag.add(snapshot.toTag()));
        return tag;
    }

    public void load(ListTag tag) {
        // Replaces the whole catalog. accept drops entries without an Id and any beyond
        // MAX_STREAMS, and the final increment bumps the revision even when the list is empty.
        streams.clear();
        for (Tag raw : tag) if (raw instanceof CompoundTag value)
            accept(DisplayLinkData.Snapshot.fromTag(value));
        schemaRevision++;
    }

    private static GraphTargetPortLayout.Port port(String id, String label, String type) {
        return new GraphTargetPortLayout.Port(id, label, type);
    }

    private static String label(DisplayLinkData.Snapshot snapshot) {
        BlockPos pos = snapshot.linkPos();
        // For example, source name Lamp on a link at (1, 64, -3) gives the label "Lamp @ 1, 64,
        // -3".
        return snapshot.sourceName() + " @ " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    private static GraphValue parsedValue(String value) {
        try {
            double number = Double.parseDouble(value.strip());
            if (Double.isFinite(number)) return GraphValue.number(number);
        } catch (NumberFormatException ignored) {}
        return GraphValue.string(value);
    }
}
