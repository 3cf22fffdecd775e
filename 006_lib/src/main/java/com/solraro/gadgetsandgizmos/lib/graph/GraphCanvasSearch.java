/*
 * Filters graph nodes by a case-insensitive substring query over their type and label. It then
 * steps through the matches from the currently selected node, wrapping at either end.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Shared matching and wraparound traversal for graph-editor canvas search. */
public final class GraphCanvasSearch
{
    private GraphCanvasSearch() {}

    public static <N extends GraphModel.Node> List<N> matches(final Collection<N> nodes, final String query,
                                                              final Function<N, String> label)
    {
        final String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        if (needle.isEmpty())
            return List.of();
        return nodes.stream()
                .filter(node -> (node.type() + " " + label.apply(node)).toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    public static <N extends GraphModel.Node> N next(final List<N> matches, final String currentId, final boolean reverse)
    {
        if (matches.isEmpty())
            return null;
        int current = -1;
        for (int index = 0; index < matches.size(); index++)
            if (matches.get(index).id().equals(currentId))
            {
                current = index;
                break;
            }
        // An unknown or null current id starts from the last match when reversing and from the
        // first otherwise.
        if (current < 0)
            return reverse ? matches.getLast() : matches.getFirst();
        // floorMod wraps in both directions. With 3 matches, reversing from index 0 gives -1 mod 3
        // = 2.
        return matches.get(Math.floorMod(current + (reverse ? -1 : 1), matches.size()));
    }
}
