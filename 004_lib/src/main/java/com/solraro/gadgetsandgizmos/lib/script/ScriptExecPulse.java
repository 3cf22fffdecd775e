/*
 * One execution pulse on a process port: the process id, its event revision, the port name and the
 * data output values. Map.copyOf makes the outputs immutable, so later changes to the caller's map
 * do not show, and null keys or values are rejected.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.Map;
import java.util.UUID;

/**
 * Execution pulse on one process port.
 *
 * @param id target process id
 * @param revision event generation within the process
 * @param port activated received or emitted execution port
 * @param outputs data output values by name
 */
public record ScriptExecPulse(UUID id, long revision, String port, Map<String, GraphValue> outputs) {
    /** Locks the data-output map. */
    public ScriptExecPulse {
        outputs = Map.copyOf(outputs);
    }

}
