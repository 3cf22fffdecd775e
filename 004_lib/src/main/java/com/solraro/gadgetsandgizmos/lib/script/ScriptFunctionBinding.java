/*
 * Marks a public method of a ScriptPeripheralBinding as callable from scripts. value gives the
 * script names (the Java name when empty); mainThread asks for the call to run on the server
 * thread.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptFunctionBinding {
    String[] value() default {};

    boolean mainThread() default false;
}
