/*
 * Unchecked exception whose message is the text reported back to Lua. The classes here throw it
 * for bad arguments, invalid values and unavailable targets.
 */
package com.solraro.gadgetsandgizmos.lib.script;

/**
 * Script operation failure that preserves the Lua error message.
 */
public final class ScriptException extends RuntimeException {
    /**
     * Creates an exception with a stable Lua-safe message.
     *
     * @param message stable reason for Lua
     */
    public ScriptException(String message) {
        super(message);
    }
}
