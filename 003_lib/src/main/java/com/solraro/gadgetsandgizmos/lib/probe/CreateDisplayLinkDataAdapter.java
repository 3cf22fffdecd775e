/*
 * Exposes a Create display link's shown text and its source details as six read-only probe ports.
 * The values come from `DisplayLinkData`: the line list supplies the text ports and the snapshot
 * supplies the source ports.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.display.DisplayLinkData;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import java.util.List;

public final class CreateDisplayLinkDataAdapter implements BlockEntityDataAdapter<DisplayLinkBlockEntity> {
    @Override public Class<DisplayLinkBlockEntity> targetType() { return DisplayLinkBlockEntity.class; }

    /**
     * Overrides the interface default of false.
     */
    @Override public boolean isSupplemental() { return true; }

    @Override
    public List<BlockEntityDataPort> ports(DisplayLinkBlockEntity target) {
        return List.of(
                BlockEntityDataPort.readable("display_text", "string"),
                BlockEntityDataPort.readable("display_lines", "list"),
                BlockEntityDataPort.readable("line_count", "number"),
                BlockEntityDataPort.readable("source_name", "string"),
                BlockEntityDataPort.readable("source_type", "string"),
                BlockEntityDataPort.readable("updated_tick", "number")
        );
    }

    /**
     * Both the snapshot and the line list are fetched on every call, whichever port is asked for.
     * A null snapshot reads as an empty string for the source names and 0 for the tick. Any port
     * name outside the six listed in `ports` gives null.
     */
    @Override
    public GraphValue read(DisplayLinkBlockEntity target, String port) {
        DisplayLinkData.Snapshot snapshot = DisplayLinkData.read(target);
        List<String> lines = DisplayLinkData.lines(target);
        return switch (port) {
            case "display_text" -> GraphValue.string(String.join("\n", lines));
            case "display_lines" -> GraphValue.list(lines);
            case "line_count" -> GraphValue.number(lines.size());
            case "source_name" -> GraphValue.string(snapshot == null ? "" : snapshot.sourceName());
            case "source_type" -> GraphValue.string(snapshot == null ? "" : snapshot.sourceType());
            case "updated_tick" -> GraphValue.number(snapshot == null ? 0.0 : snapshot.updatedTick());
            default -> null;
        };
    }
}
