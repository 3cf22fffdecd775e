/*
 * The saved layout of a script editor workspace: open tabs and the active one, expanded file
 * folders, collapsed panels and the sizes the user dragged (-1 where never dragged). Storage file
 * ids have the form "<root>\n<path>".
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.List;
import java.util.Set;

public record ScriptWorkspaceState(List<ScriptEditorTabs.Tab> tabs, String active, Set<String> expanded,
                                   boolean scriptsCollapsed, boolean filesCollapsed,
                                   int scriptHeight, int resultsWidth, int terminalHeight) {
    public ScriptWorkspaceState {
        tabs = List.copyOf(tabs);
        active = active == null ? "" : active;
        expanded = Set.copyOf(expanded);
    }

    /**
     * Whether an id names a storage entry: a non-blank root, a newline, and a normalised path
     * (which must not be the root itself when a file is meant).
     */
    public static boolean storageId(String id, boolean file) {
        if (id == null) return false;
        int index = id.indexOf('\n');
        if (index <= 0 || id.substring(0, index).isBlank()) return false;
        String path = id.substring(index + 1);
        try {
            String normal = ScriptFiles.path(path);
            return normal.equals(path) && (!file || !normal.isEmpty());
        } catch (IllegalArgumentException error) {
            return false;
        }
    }
}
