/*
 * Immutable description of one attached peripheral: its name, its main type, the types it exposes,
 * alternate names, accepted source identifiers and method names. catalog turns it into a
 * ScriptPeripheral, sorting aliases and methods so their order is stable.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Attached peripheral with its names, types and callable methods.
 *
 * @param name CC-visible peripheral name
 * @param type CC-visible peripheral type
 * @param types block and display-capability peripheral types
 * @param aliases CC-visible names
 * @param references accepted source identifiers
 * @param methods callable methods
 */
public record ScriptDevice(
    String name,
    String type,
    Set<String> types,
    Set<String> aliases,
    Set<String> references,
    Set<String> methods
) {
    /**
     * Makes the grouped device immutable.
     *
     * @param name CC-visible peripheral name
     * @param type CC-visible peripheral type
     * @param types block and display-capability peripheral types
     * @param aliases CC-visible names
     * @param references accepted source identifiers
     * @param methods callable methods
     */
    public ScriptDevice {
        // Name and type must not be null. Set.copyOf also throws on a null set or a null element.
        Objects.requireNonNull(name);
        Objects.requireNonNull(type);
        types = Set.copyOf(types);
        aliases = Set.copyOf(aliases);
        references = Set.copyOf(references);
        methods = Set.copyOf(methods);
    }

    /**
     * Converts the device to a catalog entry.
     *
     * @return shared peripheral catalog value
     */
    public ScriptPeripheral catalog() {
        // References come from a Set.copyOf set, whose iteration order is unspecified, so their
        // list order is not stable the way sorted aliases and methods are.
        return new ScriptPeripheral(
            name,
            type,
            aliases.stream().sorted().toList(),
            methods.stream().sorted().toList(),
            List.copyOf(references)
        );
    }
}
