/*
 * Validates a Scratch block definition: the id must be non-blank, a blank category becomes core, a
 * blank title becomes the id, and fields become an immutable copy, empty when null.
 */
package com.solraro.gadgetsandgizmos.lib.scratch;

import java.util.Map;

/** Scratch block identity. */
public record ScratchBlockDefinition(
        String id,
        String category,
        String title,
        int colour,
        Map<String, String> fields) {

    public ScratchBlockDefinition {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("A Scratch block definition requires an id");
        category = category == null || category.isBlank() ? "core" : category.trim();
        title = title == null || title.isBlank() ? id : title.trim();
        fields = Map.copyOf(fields == null ? Map.of() : fields);
    }
}
