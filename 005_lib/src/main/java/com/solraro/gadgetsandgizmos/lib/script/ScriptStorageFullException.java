/*
 * An IOException whose message states the bytes needed and the bytes available, with a negative
 * available value shown as 0.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;

public final class ScriptStorageFullException extends IOException {
    public ScriptStorageFullException(long required, long available) {
        super("Not enough free space: need " + required + " bytes, " + Math.max(0, available) + " bytes available");
    }
}
