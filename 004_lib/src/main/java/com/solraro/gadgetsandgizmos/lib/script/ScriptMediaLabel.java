/*
 * Storage media that carry a label a script can read and change (a disk label). A null label
 * clears it.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;

public interface ScriptMediaLabel {
    String label() throws IOException;

    void label(String label) throws IOException;
}
