/*
 * Keeps the editor's open tabs in insertion order, keyed by Tab.key, along with the key of the
 * focused tab, where empty text means none. open refreshes an existing tab in place. close moves
 * focus to a neighbour. restore rebuilds the tabs from a saved list. retain closes tabs that fail
 * a test. replace changes a tab's identity without moving it.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Editor model for open editable sources.
 */
public final class ScriptEditorTabs {
    /**
     * Open editor tab.
     *
     * @param id editable source target id
     * @param name user-facing tab label
     * @param file true for a data-disk file, false for registry state
     */
    public record Tab(String id, String name, boolean file) {
        /**
         * Returns the stable tab identity.
         *
         * @return tab key
         */
        public String key() {
            // The newline-separated prefix keeps a file tab and a script tab with the same id
            // apart: "file\nmain" is not "script\nmain".
            return (file ? "file\n" : "script\n") + id;
        }
    }

    private final Map<String, Tab> tabs = new LinkedHashMap<>();
    /**
     * Every key starts with a prefix, so "" never matches a tab and active() then returns null.
     */
    private String active = "";

    /**
     * Returns open tabs in insertion order.
     *
     * @return immutable tab snapshot
     */
    public List<Tab> tabs() {
        return List.copyOf(tabs.values());
    }

    /**
     * Returns the focused tab.
     *
     * @return active tab, or null when no source is open
     */
    public Tab active() {
        return tabs.get(active);
    }

    /**
     * Opens or refreshes a tab and focuses it.
     *
     * @param tab tab to open
     */
    public void open(Tab tab) {
        // Putting an existing key replaces the tab but keeps its place in the LinkedHashMap.
        tabs.put(tab.key(), tab);
        active = tab.key();
    }

    /**
     * Focuses an existing tab.
     *
     * @param key stable tab key
     * @return true when the requested tab is active
     */
    public boolean activate(String key) {
        if (!tabs.containsKey(key)) return false;
        active = key;
        return true;
    }

    /**
     * Replaces open tabs with a saved set.
     *
     * @param saved restored tabs in display order
     * @param selected stable active tab key
     */
    public void restore(List<Tab> saved, String selected) {
        tabs.clear();
        // putIfAbsent keeps the first of any saved tabs that share a key.
        saved.forEach(tab -> tabs.putIfAbsent(tab.key(), tab));
        // Focus goes to the selected key if it was restored, otherwise to the first tab, otherwise
        // to none.
        active = tabs.containsKey(selected) ? selected : tabs.isEmpty() ? "" : tabs.keySet().iterator().next();
    }

    /**
     * Removes one tab and preserves a stable active replacement.
     *
     * @param key stable tab key
     */
    public void close(String key) {
        // The position is taken before removal so focus can stay at the same index. Closing active
        // B in [A,B,C] focuses C, and closing active C focuses B.
        var keys = new ArrayList<>(tabs.keySet());
        var idx = keys.indexOf(key);
        if (idx < 0) return;
        tabs.remove(key);
        // Closing an unfocused tab leaves focus alone.
        if (!active.equals(key)) return;
        var remaining = new ArrayList<>(tabs.keySet());
        active = remaining.isEmpty() ? "" : remaining.get(Math.min(idx, remaining.size() - 1));
    }

    /**
     * Removes stale tabs while preserving displayed order.
     *
     * @param keep live-tab predicate
     */
    public void retain(Predicate<Tab> keep) {
        // Iterates over the tabs() snapshot, so close can change the map during the loop.
        for (var tab : tabs()) if (!keep.test(tab)) close(tab.key());
    }

    /**
     * Updates an existing tab after its live source identity changes.
     *
     * @param key original stable tab key
     * @param next replacement tab
     */
    public void replace(String key, Tab next) {
        if (!tabs.containsKey(key)) return;
        // Rebuilding into a new map keeps the renamed tab in its old position. A remove followed
        // by a put would move it to the end.
        var replaced = new LinkedHashMap<String, Tab>();
        var wasActive = active.equals(key);
        tabs.forEach((id, tab) -> replaced.put(id.equals(key) ? next.key() : id, id.equals(key) ? next : tab));
        tabs.clear();
        tabs.putAll(replaced);
        // Focus follows the tab only if it was focused before.
        if (wasActive) active = next.key();
    }
}
