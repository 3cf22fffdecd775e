/*
 * Tracks each open data-disk file as a Buffer holding confirmed base text, live source text, at
 * most one queued save and at most one sent save awaiting a reply. Edits change source, and save
 * or automatic copies source into queued. submit turns queued text into a pending
 * ScriptSourceEdits.Save, while flush sends live text directly. acknowledge matches the reply by
 * request id and updates base, error and failed. A failed file is skipped by autosave until an
 * edit, a retrying save or discard clears the failure.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Client model for disk files, including ordered per-file saves and optional autosave.
 */
public final class ScriptFileBuffers {
    /**
     * Insertion order decides which file submit and flush choose first.
     */
    private final Map<String, Buffer> files = new LinkedHashMap<>();
    private boolean autosave;

    /**
     * Returns whether autosave is enabled.
     *
     * @return autosave state
     */
    public boolean autosave() {
        return autosave;
    }

    /**
     * Sets the autosave mode.
     *
     * @param val autosave state
     */
    public void autosave(boolean val) {
        autosave = val;
    }

    /**
     * Returns whether the file is loaded.
     *
     * @param path data-disk path
     * @return true when loaded
     */
    public boolean contains(String path) {
        return files.containsKey(path);
    }

    /**
     * Returns loaded file paths in their creation order.
     *
     * @return immutable loaded paths
     */
    public List<String> ids() {
        return List.copyOf(files.keySet());
    }

    /**
     * Returns the editable source.
     *
     * @param path data-disk path
     * @return file source, or null when not loaded
     */
    public String source(String path) {
        var file = files.get(path);
        return file == null ? null : file.source;
    }

    /**
     * Returns whether source mutation is disabled.
     *
     * @param path data-disk path
     * @return true when the file cannot be modified
     */
    public boolean readOnly(String path) {
        var file = files.get(path);
        // An unloaded path counts as read-only, so callers treat it as not editable.
        return file == null || file.readOnly;
    }

    /**
     * Returns whether the live source differs from the confirmed source or a save is outstanding.
     *
     * @param path data-disk path
     * @return true when unsaved or failed changes exist
     */
    public boolean dirty(String path) {
        var file = files.get(path);
        // A file also counts as dirty while a save is queued or pending, even if its text already
        // equals base.
        return file != null && (!file.source.equals(file.base) || file.pending != null || file.queued != null);
    }

    /**
     * Returns whether a replacement is resolving or queued.
     *
     * @param path data-disk path
     * @return true while a save owns the file identity
     */
    public boolean saving(String path) {
        var file = files.get(path);
        return file != null && (file.pending != null || file.queued != null);
    }

    /**
     * Returns the current save failure.
     *
     * @param path data-disk path
     * @return failure text, or empty text
     */
    public String error(String path) {
        var file = files.get(path);
        return file == null ? "" : file.error;
    }

    /**
     * Returns concise editor status text for one file.
     *
     * @param path data-disk path
     * @return status text
     */
    public String status(String path) {
        var file = files.get(path);
        // The checks run in this order, so a save error outranks an outstanding save or unsaved
        // text.
        return file == null ? "Loading file" : !file.error.isEmpty() ? "File save failed" :
            saving(path) ? "Saving file..." : dirty(path) ? "Unsaved changes" : "File saved";
    }

    /**
     * Applies loaded source without replacing an edit.
     *
     * @param path data-disk path
     * @param source confirmed source
     * @param readOnly source-mutation restriction
     */
    public void load(String path, String source, boolean readOnly) {
        // The first load creates the buffer from the given text. Later loads replace the text only
        // when nothing is unsaved or in flight, so a reload that arrives mid-edit keeps the user's
        // text. The read-only flag is always updated.
        var file = files.computeIfAbsent(path, ignored -> new Buffer(source));
        if (!dirty(path)) {
            file.source = source;
            file.base = source;
        }
        file.readOnly = readOnly;
    }

    /**
     * Records an immediate source edit.
     *
     * @param path data-disk path
     * @param source replacement source
     */
    public void edit(String path, String source) {
        var file = files.get(path);
        // Unknown, read-only and unchanged edits return early, so a no-op edit does not clear a
        // save failure.
        if (file == null || file.readOnly || file.source.equals(source)) return;
        // 0x8000 is 32768 UTF-16 characters: exactly 32768 is allowed, while 32769 throws and
        // leaves the buffer unchanged.
        if (source.length() > 0x8000) throw new IllegalArgumentException("Script exceeds 32768 characters");
        file.source = source;
        // A real edit clears the failure, so autosave can pick the file up again.
        file.error = "";
        file.failed = false;
    }

    /** Queues the current source. */
    public void save(String path) {
        save(path, true);
    }

    /**
     * Queues one file save.
     *
     * @param path data-disk path
     * @param retry clear a prior failure
     */
    public void save(String path, boolean retry) {
        var file = files.get(path);
        // && binds tighter than ||, so a failed file is skipped only when retry is false.
        if (file == null || file.readOnly || file.failed && !retry) return;
        // Only the newest text is queued, and any earlier queued text is overwritten.
        file.queued = file.source;
        file.failed = false;
        file.error = "";
    }

    /** Queues all writable files. */
    public void saveAll() {
        saveAll(true);
    }

    /**
     * Queues all files for replacement.
     *
     * @param retry clear prior failures
     */
    public void saveAll(boolean retry) {
        // Read-only files are included here, but save skips them.
        files.keySet().forEach(path -> save(path, retry));
    }

    /** Queues automatic saves when enabled. */
    public void automatic() {
        if (!autosave) return;
        files.forEach((path, file) -> {
            // Files with a sent save are skipped. Their later edits stay dirty and are queued on a
            // later call, after acknowledge clears pending.
            if (!file.failed && file.pending == null && dirty(path)) save(path);
        });
    }

    /**
     * Starts the next queued file save that has no save awaiting resolution.
     *
     * @param requestId request identity
     * @return request, or null when nothing is ready to send
     */
    public ScriptSourceEdits.Save submit(long requestId) {
        for (var entry : files.entrySet()) {
            var file = entry.getValue();
            // At most one request is built per call, for the first ready file in load order.
            if (file.pending != null || file.queued == null || file.readOnly) continue;
            var source = file.queued;
            // queued is cleared before the comparison, so text edited back to base is dropped
            // without sending anything.
            file.queued = null;
            if (source.equals(file.base)) continue;
            // pending is set before returning, so later submits skip this file until acknowledge
            // clears it.
            file.pending = new ScriptSourceEdits.Save(requestId, entry.getKey(), file.base, source);
            return file.pending;
        }
        return null;
    }

    /**
     * Creates one forced autosave.
     *
     * @param requestId request identity
     * @return autosave request, or null when disabled, failed, or unchanged
     */
    public ScriptSourceEdits.Save flush(long requestId) {
        // Unlike submit, flush ignores queued and sends the live text at once, even while a save
        // is pending.
        if (!autosave) return null;
        for (var entry : files.entrySet()) {
            var file = entry.getValue();
            if (file.readOnly || file.failed) continue;
            // With a save in flight, the new request expects the sent text as the previous
            // content. Storing it as pending means acknowledge then matches only the new request
            // id.
            var previous = file.pending == null ? file.base : file.pending.source();
            if (file.source.equals(previous)) continue;
            file.queued = null;
            file.pending = new ScriptSourceEdits.Save(requestId, entry.getKey(), previous, file.source);
            return file.pending;
        }
        return null;
    }

    /**
     * Applies a save resolution.
     *
     * @param requestId resolved request identity
     * @param accepted true when replacement content committed
     * @param current confirmed source on failure
     * @param error failure text on rejection
     */
    public void acknowledge(long requestId, boolean accepted, String current, String error) {
        for (var file : files.values()) {
            // Replies are matched by request id, and ids that match no pending save are ignored.
            if (file.pending == null || file.pending.requestId() != requestId) continue;
            // If accepted, base becomes the sent text. If rejected, base becomes current when it
            // is given, and stays unchanged when current is null.
            if (accepted) file.base = file.pending.source();
            else if (current != null) file.base = current;
            // A rejection drops queued text, so nothing is resent automatically afterwards.
            if (!accepted) file.queued = null;
            file.pending = null;
            // A file is marked failed only when the save was rejected and the live text still
            // differs from the new base. A rejection whose current text equals the live text
            // therefore leaves no failure.
            file.failed = !accepted && !file.source.equals(file.base);
            // A null error text becomes "File save failed".
            file.error = file.failed ? Objects.toString(error, "File save failed") : "";
            return;
        }
    }

    /**
     * Restores the confirmed source and discards queued saves.
     *
     * @param path data-disk path
     */
    public void discard(String path) {
        var file = files.get(path);
        if (file == null) return;
        // With a save in flight, the text returns to the sent version rather than base. The
        // pending request itself is not cancelled.
        file.source = file.pending == null ? file.base : file.pending.source();
        file.queued = null;
        file.error = "";
        file.failed = false;
    }

    /**
     * Removes a closed file.
     *
     * @param path data-disk path
     */
    public void remove(String path) {
        files.remove(path);
    }

    /**
     * Moves a loaded file to a new path.
     *
     * @param from old path
     * @param to new path
     */
    public void move(String from, String to) {
        var file = files.remove(from);
        // The moved buffer keeps its state but goes to the end of the order. If the target path is
        // already loaded, its buffer is replaced in place.
        if (file != null) files.put(to, file);
    }

    /**
     * Per-file state, changed only through the ScriptFileBuffers methods.
     */
    private static final class Buffer {
        /** Last confirmed source. */
        private String base;
        /** Current editable source. */
        private String source;
        /** Newest source waiting for its save slot. */
        private String queued;
        /** Current failure message. */
        private String error = "";
        /** Sent save awaiting resolution. */
        private ScriptSourceEdits.Save pending;
        /** Whether source mutation is disabled. */
        private boolean readOnly;
        /** Whether automatic saving is disabled by failure. */
        private boolean failed;

        /**
         * A new buffer starts clean, with base and source holding the same text.
         */
        private Buffer(String source) {
            base = source;
            this.source = source;
        }
    }
}
