/*
 * Defines a single callback that receives emitted graph code.
 */
package com.solraro.gadgetsandgizmos.lib.graph.export;

@FunctionalInterface
public interface GraphCodeEmitter<C> {
    void emit(C code);
}
