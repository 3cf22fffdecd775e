/*
 * Tests a port key by checking each prefix that ends just before one of its colons against the
 * selected node ids. For example, with {"a:b"} the key "a:b:out" passes through the prefix "a:b",
 * and a key with no colon never passes. The id set is copied when built.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Set;
import java.util.function.Predicate;

public final class GraphValueSelection implements Predicate<String> {
    private final Set<String> nodeIds;

    public GraphValueSelection(final Set<String> selectedNodes) {
        this.nodeIds = Set.copyOf(selectedNodes);
    }

    @Override
    public boolean test(final String portKey) {
        int separator = portKey.indexOf(':');
        while (separator >= 0) {
            if (nodeIds.contains(portKey.substring(0, separator))) {
                return true;
            }
            separator = portKey.indexOf(':', separator + 1);
        }
        return false;
    }
}
