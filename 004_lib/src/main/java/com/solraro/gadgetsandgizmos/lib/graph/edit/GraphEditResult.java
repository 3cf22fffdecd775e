/*
 * Outcome of a versioned graph edit: whether it was applied, the document revision after it, and
 * the validation results it produced.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import java.util.List;

public record GraphEditResult(boolean applied, int revision, List<GraphDiagnostic> diagnostics) {
    public GraphEditResult {
        diagnostics = List.copyOf(diagnostics);
    }
}
