/*
 * Asynchronous script-callable function: takes an argument list and completes later with an array
 * of results.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * An asynchronous function callable from scripts.
 */
@FunctionalInterface
public interface ScriptCallable {
    CompletionStage<Object[]> invoke(List<Object> arguments);
}
