/*
 * Describes adding or removing one port for an id at a revision.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.UUID;

public record ScriptPortChange(UUID id, long revision, String name, boolean output, boolean execution, boolean remove,
                               String declaration) {
    /**
     * Leaves declaration empty for callers that have none.
     */
    public ScriptPortChange(UUID id, long revision, String name, boolean output, boolean execution, boolean remove) {
        this(id, revision, name, output, execution, remove, "");
    }
}
