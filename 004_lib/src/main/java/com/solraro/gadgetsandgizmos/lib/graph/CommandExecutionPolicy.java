/*
 * Supplies the on/off check that CommandGraphNode reads before running any command; when no policy
 * is present, commands are treated as disabled.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

/** Host-approved permission for live command execution from value graphs. */
@FunctionalInterface
public interface CommandExecutionPolicy {
    boolean isEnabled();
}
