/*
 * Implemented by objects (such as ComputerCraft mounts) that are backed by a ScriptFileStorage,
 * so callers can reach the storage itself.
 */
package com.solraro.gadgetsandgizmos.lib.script;

public interface ScriptFileStorageProvider {
    ScriptFileStorage fileStorage();
}
