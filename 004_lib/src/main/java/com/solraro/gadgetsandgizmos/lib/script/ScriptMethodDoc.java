/*
 * Documents a script-callable method: the script name, its signature as scripts see it, and a
 * one-line description.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethodDoc {
    String name();

    String signature();

    String description();
}
