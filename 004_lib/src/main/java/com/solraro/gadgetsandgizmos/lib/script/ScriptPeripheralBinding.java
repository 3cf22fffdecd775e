/*
 * A Java object a script reaches as a peripheral: its type, the object it stands for, and the
 * methods it offers. Methods are those annotated with ScriptFunctionBinding plus any that
 * bindMethods adds to the ScriptMethods table.
 */
package com.solraro.gadgetsandgizmos.lib.script;

public interface ScriptPeripheralBinding {
    /** The peripheral type scripts see. */
    String getType();

    /** The object the binding stands for, used to tell two bindings apart; null by default. */
    default Object getTarget() {
        return null;
    }

    /** Whether another binding reaches the same peripheral; by default the same instance. */
    default boolean equals(ScriptPeripheralBinding other) {
        return other == this;
    }

    /** Binds methods that are not annotated; none by default. */
    default void bindMethods(ScriptMethods methods) {
    }
}
