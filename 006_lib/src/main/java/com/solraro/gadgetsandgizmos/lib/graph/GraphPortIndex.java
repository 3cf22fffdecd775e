/*
 * Maps each port name to the section that owns it, and records at which port in a display order
 * each section first appears.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class GraphPortIndex<S> {
    private final Map<String, S> sections;
    private final Map<String, S> starts;

    private GraphPortIndex(Map<String, S> sections, Map<String, S> starts) {
        this.sections = Collections.unmodifiableMap(sections);
        this.starts = Collections.unmodifiableMap(starts);
    }

    public static <S> GraphPortIndex<S> of(
            Collection<String> order,
            Collection<S> sections,
            Function<S, ? extends Collection<String>> members) {
        // The first section listing a port owns it, and later listings are ignored.
        Map<String, S> owners = new LinkedHashMap<>();
        if (sections != null) for (S section : sections)
            for (String port : members.apply(section)) owners.putIfAbsent(port, section);

        Map<String, S> starts = new LinkedHashMap<>();
        // Identity comparison lets equal but distinct section objects each get their own start.
        // With order [a,b,c] and sections X{b,c}, Y{a}, the starts are a to Y and b to X. Owned
        // ports missing from order never start a section.
        Set<S> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        if (order != null) for (String port : order) {
            S section = owners.get(port);
            if (section != null && seen.add(section)) starts.put(port, section);
        }

        return new GraphPortIndex<>(owners, starts);
    }

    public S section(String port) { return sections.get(port); }

    /**
     * Returns null unless the port is the first of its section in the order.
     */
    public S startingAt(String port) { return starts.get(port); }
}
