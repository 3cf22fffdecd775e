/*
 * Client-side file browser and editor state for script storages. It talks to a backend only by
 * sending CompoundTag requests tagged with Action, Root and Path through the send consumer, and by
 * receiving replies in accept. The visible tree is rebuilt on each render from the roots map, the
 * expanded id set and the per-folder children cache that list replies fill. Open files are keyed
 * by root and path joined by a newline, and their text lives in ScriptFileBuffers. Edits reach the
 * backend as write requests numbered by a rising requestId. A preview session, tagged with a
 * random id, runs one file of the selected root and is polled while visible, while context menus,
 * a toolbar and a text modal drive the file operations.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.ui.ScriptEditorWorkspace.Rect;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileBuffers;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFiles;
import com.solraro.gadgetsandgizmos.lib.script.ScriptInput;
import com.solraro.gadgetsandgizmos.lib.script.ScriptSourceEdits;
import com.solraro.gadgetsandgizmos.lib.script.ScriptWorkspaceState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The owner must call tick regularly, pass every backend reply to accept, and set bounds and
 * toolbarBounds before rendering, so that hit tests and scroll limits use the current rectangles.
 */
public final class ScriptFileWorkspace {
    private final Font font;
    private final Consumer<CompoundTag> send;
    /**
     * Immutable row or open-file record, so a reply that changes a file must swap the references
     * held in selected, focused and openFiles together. Root rows have an empty path,
     * protectedEntry blocks rename, delete and cut, and depth only matters for rows built by
     * append.
     */
    private record File(String root, String path, String name, boolean directory, boolean readOnly, boolean protectedEntry, int depth) {
        // Root id and path joined by a newline
        String id () {
            // This id keys openFiles, buffers, children, expanded and requested, and other code
            // splits it at the first newline to recover root and path, so a root id containing a
            // newline would split wrongly.
            return this.root + "\n" + this.path;
        }
    }
    /**
     * Root id to display name, in catalog order; the first entry is the fallback target when
     * nothing is focused or selected.
     */
    private final Map<String, String> roots = new LinkedHashMap<>();
    /**
     * Listing cache per folder id, wiped whole after any structural change or a changed catalog so
     * that the next expanded pass lists folders again.
     */
    private final Map<String, List<File>> children = new HashMap<>();
    /**
     * Files shown as editor tabs, kept in opening order, which openFiles() exposes for saving
     * workspace state.
     */
    private final Map<String, File> openFiles = new LinkedHashMap<>();
    /**
     * Maps an old id to its current id after a rename or move, kept flat so canonicalId resolves
     * any earlier id in one lookup.
     */
    private final Map<String, String> redirects = new HashMap<>();
    private final ScriptFileBuffers buffers = new ScriptFileBuffers();
    /**
     * requested blocks a second list request for an id until a reply for it arrives or the caches
     * reset; startup holds roots flagged Startup, whose startup.lua is previewed automatically.
     */
    private final Set<String> expanded = new HashSet<>(), requested = new HashSet<>(), startup = new HashSet<>();
    /**
     * restoring holds ids reopened from saved state that still await their first read;
     * restoreRequests marks those already asked for, so later catalogs don't resend the read.
     */
    private final Set<String> restoring = new HashSet<>(), restoreRequests = new HashSet<>(), readOnlyRoots = new HashSet<>();
    private record Destination(String root, String path, String name) {}
    /**
     * Export folders from every root in the last catalog, in the same order as the menu built in
     * copyToStorage, because overlayClick maps a row index straight back into this list.
     */
    private final List<Destination> destinations = new ArrayList<>();
    private String exportName = "", exportSource = "";
    /**
     * True while the open menu lists export destinations rather than file actions.
     */
    private boolean choosingDestination;
    private BiConsumer<String, String> addToGraph, importScript; private String importLabel = "Copy to Scripts";
    /**
     * selected is the file in the editor, while focused is the last clicked row, which may be a
     * folder, and drives the highlight and the toolbar target; clipboard together with cut records
     * a pending copy or move.
     */
    private File selected, focused, clipboard, menuFile; private boolean cut;
    private Consumer<Path> reveal; private Rect toolbar = new Rect(0, 0, 0, 0); private Runnable selection = () -> {};
    private String message = "", previewRoot = "", previewPath = "", previewError = "", previewId = ""; private boolean previewVisible, previewRunning; private com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal terminal;
    /**
     * scroll is in pixels, with 18 per row; ticks counts active ticks for polling; saveTicks is an
     * autosave countdown where 0 means idle.
     */
    private int scroll, ticks, saveTicks, menuX, menuY; private long requestId; private Rect bounds = new Rect(0, 0, 1, 1); private List<String> menu = List.of(); private TextInputModal modal;

    public ScriptFileWorkspace (Font font, Consumer<CompoundTag> send) { this.font = font; this.send = send; }
    public void addToGraph (BiConsumer<String, String> action) { addToGraph = action; }
    public void importScript (BiConsumer<String, String> action) { importScript = action; }
    public void importScript (String label, BiConsumer<String, String> action) { importLabel = label; importScript = action; }
    public boolean canCopyToStorage () { return !destinations.isEmpty(); }
    /**
     * Opens the destination menu at the given point, clamped so the 152-wide box with 18 pixels
     * per row stays on screen. For example, three destinations on a 480x270 scaled window give a
     * box 58 tall, so menuY is capped at 212 and menuX at 326.
     */
    public void copyToStorage (String name, String source, int x, int y) {
        if (destinations.isEmpty()) return;
        exportName = name; exportSource = source; choosingDestination = true; menu = destinations.stream().map(Destination::name).toList(); menuX = x; menuY = y; var mc = Minecraft.getInstance(); menuX = Math.clamp(menuX, 0, Math.max(0, mc.getWindow().getGuiScaledWidth() - 154)); menuY = Math.clamp(menuY, 0, Math.max(0, mc.getWindow().getGuiScaledHeight() - menu.size() * 18 - 4));
    }
    private void export (Destination dest) {
        // Replaces path separators, characters reserved in file names and control characters with
        // underscores, then adds .lua unless the name already ends with it in any case, so "a/b"
        // becomes "a_b.lua" while "X.LUA" is kept.
        var name = exportName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (!name.toLowerCase(Locale.ROOT).endsWith(".lua")) name += ".lua"; var source = exportSource;
        modal = new TextInputModal(font, Component.literal("Copy script"), Component.literal(dest.name()), name, 255, val -> {
            try {
                // The user may edit the proposed name, so a slash is rejected again here to keep
                // the name a single segment under the destination folder. The exception text
                // becomes the panel message instead of a request.
                if (val.contains("/")) throw new IllegalArgumentException("Use a file name");
                // The source was copied into a local before the modal opened, so a later
                // copyToStorage call cannot change what this confirmation sends.
                var req = this.request("store", dest.root(), ScriptFiles.child(dest.path(), val)); req.putString("Source", source); this.send.accept(req);
            } catch (IllegalArgumentException ex) { this.message = ex.getMessage(); }
        }, () -> modal = null);
        modal.confirmLabel(Component.literal("Copy"));
    }
    public void selection (Runnable action) { selection = action; }
    public boolean active () { return selected != null; }
    /**
     * With no selection the workspace counts as read-only, so callers never edit a missing
     * document.
     */
    public boolean readOnly () { return selected == null || buffers.readOnly(selected.id()); }
    public String selected () { return selected == null ? "" : selected.id(); }
    /**
     * A new height changes the largest allowed scroll, so the offset is clamped at once.
     */
    public void bounds (Rect rect) { bounds = rect; clampScroll(); }
    public void clearSelection () { selected = null; previewVisible(false); }
    public ScriptFileBuffers buffers () { return buffers; }
    public boolean autosave () { return buffers.autosave(); }
    public void autosave (boolean val) {
        // Turning autosave on schedules a save pass ten ticks later, so edits made while it was
        // off still get sent.
        buffers.autosave(val); if (val) saveTicks = 10;
    }
    public void revealFiles (Consumer<Path> action) { reveal = action; }
    public void toolbarBounds (Rect rect) { toolbar = rect; }
    public List<String> openFiles () { return List.copyOf(openFiles.keySet()); }
    public Set<String> expanded () { return Set.copyOf(expanded); }
    /**
     * Rebuilds saved state. Folders are expanded immediately, and each storage file id not already
     * open gets a read-only placeholder added to restoring; its read is only sent from accept once
     * a catalog lists its root.
     */
    public void restore (List<String> files, Set<String> folders) {
        expanded.clear(); expanded.addAll(folders);
        for (var id : files) if (ScriptWorkspaceState.storageId(id, true) && !openFiles.containsKey(id)) {
            // The placeholder's read-only flag is replaced by the flag in the read reply; ids that
            // fail ScriptWorkspaceState.storageId are never reopened.
            var idx = id.indexOf('\n'); var root = id.substring(0, idx); var path = id.substring(idx + 1); openFiles.put(id, new File(root, path, ScriptFiles.name(path), false, true, false, 0)); restoring.add(id);
        }
        // Setting ticks to 1 after this catalog request makes the polling in tick skip the next 39
        // active ticks instead of sending another catalog right away.
        send.accept(this.request("catalog", "", "")); ticks = 1;
    }
    public boolean isOpen (String id) { return openFiles.containsKey(id); }
    public String canonicalId (String id) { return redirects.getOrDefault(id, id); }
    public String name (String id) { var file = openFiles.get(id); return file == null ? "" : file.name(); }
    /**
     * A file whose root is missing from the last catalog is labelled "Unavailable storage" instead
     * of dropping its path.
     */
    public String locationLabel (String id) { var file = openFiles.get(id); return file == null ? "" : roots.getOrDefault(file.root(), "Unavailable storage") + "/" + file.path(); }
    public boolean dirty (String id) { return buffers.dirty(id); }
    public boolean saving (String id) { return buffers.saving(id); }
    public String error (String id) { return buffers.error(id); }
    public void discard (String id) { buffers.discard(id); }
    public void closeFile (String id) {
        // Removes the id from every per-file collection; if it was the selected file, selection is
        // cleared and the preview session stops.
        openFiles.remove(id); buffers.remove(id); restoring.remove(id); restoreRequests.remove(id); if (selected != null && selected.id().equals(id)) { selected = null; previewVisible(false); }
    }
    public boolean activate (String id) {
        var file = openFiles.get(id); if (file == null) return false; activateFile(file); return true;
    }
    /**
     * Shutdown path: stops the preview, calls buffers.automatic, submits as dispatch does, then
     * drains buffers.flush, giving each save a fresh request number until flush returns null.
     */
    public void close () { previewVisible(false); buffers.automatic(); dispatch(); for (var save = buffers.flush(++requestId); save != null; save = buffers.flush(++requestId)) sendSave(save); }
    public void previewVisible (boolean visible) {
        // Visibility is forced false without a selection, and only a real change acts: hiding
        // stops the session, while showing restarts one only if a preview file was already chosen.
        visible &= selected != null; if (previewVisible == visible) return; previewVisible = visible; if (!visible) stopPreview(); else if (!previewRoot.isEmpty() && !previewPath.isEmpty()) startPreview();
    }
    private void stopPreview () {
        // preview_close is sent only for a started session; clearing previewId makes any late
        // preview reply fail the id check in accept.
        if (previewRunning) send.accept(this.previewRequest("preview_close")); previewRunning = false; previewId = ""; terminal = null;
    }
    private CompoundTag previewRequest(String action) { var req = this.request(action, previewRoot, previewPath); req.putString("PreviewId", previewId); return req; }
    private void startPreview () {
        // Every start draws a new random id, so replies from a session that was stopped or
        // replaced are ignored.
        if (!previewVisible || previewRoot.isEmpty() || previewPath.isEmpty()) return; previewId = UUID.randomUUID().toString(); previewRunning = true; terminal = null; previewError = "";
        // Unsaved editor text for the preview file is sent as Draft, so the preview runs what the
        // user sees rather than the stored copy.
        var req = previewRequest("preview"); var draft = buffers.source(previewRoot + "\n" + previewPath);
        if (draft != null) req.putString("Draft", draft);
        send.accept(req);
    }
    public ScriptEditorWorkspace.Document document() {
        // Returns null until the selected file's buffer has been loaded by a read or create reply.
        if (selected == null) return null; var source = buffers.source(selected.id());
        // A buffer error takes priority; the preview error is only shown when the buffer has none.
        if (source == null) return null; var error = buffers.error(selected.id()); if (error.isEmpty()) error = previewError;
        return new ScriptEditorWorkspace.Document(selected.id(), selected.name(), source, List.of(), List.of(), Map.of(), (readOnly() ? "Read only" : buffers.status(selected.id())) + (previewPath.isEmpty() ? " | Choose Load in preview from a file menu" : " | Preview: " + previewPath), error, Map.of(), terminal);
    }
    public void changed (String source) {
        // Each edit restarts the ten-tick countdown, so autosave only fires after typing pauses.
        if (selected != null) { buffers.edit(selected.id(), source); if (autosave()) saveTicks = 10; }
    }
    public void tick () { tick(true); }
    public void tick (boolean active) { tick(active, active); }
    public void tick (boolean active, boolean visible) {
        previewVisible(visible);
        // The && short-circuits, so ticks only advances while active; a catalog is requested on
        // the first active tick and then every 40 active ticks.
        if (active && ticks++ % 40 == 0) send.accept(this.request("catalog", "", ""));
        // The countdown reaches zero exactly once per scheduling, and then buffers.automatic marks
        // work for dispatch to send.
        if (saveTicks > 0 && --saveTicks == 0) { buffers.automatic(); dispatch(); }
        // While a session runs, the terminal is polled every fourth tick count.
        if (previewVisible && previewRunning && ticks % 4 == 0) send.accept(this.previewRequest("preview_poll"));
    }
    public void save (boolean retry) { buffers.saveAll(retry); dispatch(); }
    public void save (String id) { buffers.save(id); dispatch(); }
    /**
     * Sends every save that buffers.submit releases, each with a new request number that the write
     * reply's Request later matches in buffers.acknowledge.
     */
    private void dispatch () { for (var save = buffers.submit(++requestId); save != null; save = buffers.submit(++requestId)) sendSave(save); }
    private void sendSave (ScriptSourceEdits.Save save) {
        // The buffer id is split at its first newline back into root and path, and the request
        // carries both the Previous and Source text.
        var idx = save.id().indexOf('\n'); var req = this.request("write", save.id().substring(0, idx), save.id().substring(idx + 1)); req.putLong("Request", save.requestId()); req.putString("Previous", save.previous()); req.putString("Source", save.source()); send.accept(req);
    }
    /**
     * A read is only requested when no buffer exists, so reselecting an open file keeps its
     * unsaved edits.
     */
    private void select (File file) { activateFile(file); selection.run(); if (!buffers.contains(file.id())) send.accept(this.request("read", file.root(), file.path())); }
    private void activateFile (File file) {
        selected = file; focused = file; openFiles.put(file.id(), file);
         // Switching to a file on another root ends that root's preview and clears its preview
         // file; a root flagged as startup immediately previews startup.lua instead.
         if (!previewRoot.equals(file.root())) { stopPreview(); previewRoot = file.root(); previewPath = ""; terminal = null; previewError = ""; if (startup.contains(file.root())) preview(file.root(), "startup.lua"); }
    }
    /**
     * Input is forwarded only to a running, visible session and carries that session's PreviewId.
     */
    public void terminalInput (ScriptInput input) { if (!previewVisible || !previewRunning) return; var req = previewRequest("preview_input"); req.putString("Input", input.action()); req.putDouble("X", input.x()); req.putDouble("Y", input.y()); req.putInt("Value", input.value()); req.putString("Text", input.text()); send.accept(req); }
    public void accept (CompoundTag res) {
        var action = res.getString("Action"); var root = res.getString("Root"); var path = res.getString("Path"); var id = root + "\n" + path;
        // A restore read for an id no longer in restoring, because it was closed or already
        // loaded, is dropped.
        if (action.equals("read") && res.getBoolean("Restore") && !restoring.contains(id)) return;
        // Preview replies must match the live session id, so output from a stopped or replaced
        // session never reaches the terminal.
        if (action.startsWith("preview") && (!previewVisible || !previewRunning || !previewId.equals(res.getString("PreviewId")))) return;
        // Any reply frees its id for another list request; catalog replies use the empty root and
        // path.
        requested.remove(id); if (action.equals("catalog")) {
            // The startup, read-only and destination sets are rebuilt from scratch, so roots that
            // disappear lose their flags and export folders.
            var next = new LinkedHashMap<String, String>(); startup.clear(); readOnlyRoots.clear(); destinations.clear(); for (var raw : res.getList("Roots", Tag.TAG_COMPOUND)) { var tag = (CompoundTag) raw; next.put(tag.getString("Id"), tag.getString("Name")); if (tag.getBoolean("Startup")) startup.add(tag.getString("Id")); if (tag.getBoolean("ReadOnly")) readOnlyRoots.add(tag.getString("Id")); for (var rawFolder : tag.getList("ExportFolders", Tag.TAG_COMPOUND)) { var folder = (CompoundTag) rawFolder; destinations.add(new Destination(tag.getString("Id"), folder.getString("Path"), folder.getString("Name"))); } }
            // Caches are only dropped when the root list actually changed, so a routine poll keeps
            // existing listings on screen.
            if (!next.equals(roots)) { roots.clear(); roots.putAll(next); children.clear(); requested.clear(); }
            // Every expanded folder under a known root is listed again, which refreshes listings
            // on each catalog poll; requested only blocks a duplicate while a request is
            // outstanding.
            for (var key : expanded) if (roots.containsKey(key.split("\n", 2)[0])) load(key.split("\n", 2)[0], key.split("\n", 2)[1]);
            // Iterates over a copy, and restoreRequests.add returning false stops a second restore
            // read for the same file on later polls.
            for (var key : List.copyOf(restoring)) { var file = openFiles.get(key); if (file != null && roots.containsKey(file.root()) && restoreRequests.add(key)) { var req = this.request("read", file.root(), file.path()); req.putBoolean("Restore", true); send.accept(req); } }
             // If the selected root became a startup root after selection, its startup.lua is
             // previewed now.
             if (selected != null && previewPath.isEmpty() && startup.contains(selected.root())) preview(selected.root(), "startup.lua");
            return;
        }
        if (action.equals("write")) {
            // After the acknowledgement, saves that were waiting on this one are dispatched, and
            // with autosave on a pass runs on the next tick.
            buffers.acknowledge(res.getLong("Request"), res.getBoolean("Success"), res.contains("Source") ? res.getString("Source") : null, res.getString("Message")); dispatch(); if (autosave()) saveTicks = 1;
        }
        // On failure the message is shown; a failed restore read closes the placeholder tab, and a
        // failed preview of the current preview file shows the message as its error.
        if (!res.getBoolean("Success")) { message = res.getString("Message"); if (action.equals("read") && res.getBoolean("Restore")) { closeFile(id); selection.run(); } if (action.startsWith("preview") && root.equals(previewRoot) && path.equals(previewPath)) previewError = message; return; }
        if (action.startsWith("preview")) {
            // A reply without a Terminal frame keeps the last frame, so a poll that returns only
            // an error doesn't blank the display.
            if (root.equals(previewRoot) && path.equals(previewPath)) { terminal = res.contains("Terminal") ? com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal.fromDisplayFrame(res.getCompound("Terminal")) : terminal; previewError = res.getString("Error"); }
            return;
        }
        // From here every successful reply replaces the panel message; a failure in the reveal
        // callback turns into a message rather than escaping.
        message = res.getString("Message"); if (action.equals("reveal")) { if (reveal != null) try { reveal.accept(Path.of(res.getString("Directory"))); } catch (RuntimeException ex) { message = "Cannot open the file explorer"; } return; }
        if (action.equals("list")) {
            // Child depth is stored as 0 because append recomputes depth from the parent row on
            // every render.
            var entries = new ArrayList<File>(); for (var raw : res.getList("Entries", Tag.TAG_COMPOUND)) { var tag = (CompoundTag) raw; var name = tag.getString("Name"); entries.add(new File(root, ScriptFiles.child(path, name), name, tag.getBoolean("Directory"), tag.getBoolean("ReadOnly"), tag.getBoolean("Protected"), 0)); }
            children.put(id, List.copyOf(entries)); clampScroll();
        } else if (action.equals("read")) {
            // Reads tagged with ScriptAction go to the graph or import callback instead of the
            // editor, and they never open a tab.
            if (res.contains("ScriptAction")) { var callback = "graph".equals(res.getString("ScriptAction")) ? addToGraph : importScript; if (callback != null) callback.accept(ScriptFiles.name(path), res.getString("Source")); return; }
            // Reads for files not open in a tab are ignored; the new record takes ReadOnly from
            // the reply and keeps the old name, protection and depth.
            if (!openFiles.containsKey(id)) return; restoring.remove(id); restoreRequests.remove(id); var prev = openFiles.get(id); var file = new File(root, path, prev.name(), false, res.getBoolean("ReadOnly"), prev.protectedEntry(), prev.depth());
            // focused and selected are swapped to the new record, so later id and readOnly checks
            // see the reply's flags before the buffer is loaded.
            openFiles.put(id, file); if (focused != null && focused.id().equals(id)) focused = file; if (selected != null && selected.id().equals(id)) selected = file; buffers.load(id, res.getString("Source"), res.getBoolean("ReadOnly")); if (selected != null && selected.id().equals(id)) selection.run();
        } else if (!action.equals("write")) {
            // Every other successful action changes storage, so a completed cut empties the
            // clipboard and all listings are dropped.
            if (action.equals("cut")) clipboard = null; children.clear(); requested.clear();
            // A created file gets its buffer from the reply, its parent folder is expanded, and
            // the file is selected, so select finds the buffer and sends no read.
            if (action.equals("create")) { var file = new File(root, path, ScriptFiles.name(path), false, false, false, 0); buffers.load(id, res.getString("Source"), false); expanded.add(root + "\n" + ScriptFiles.parent(path)); select(file); }
            else if (action.equals("rename") || action.equals("cut") || action.equals("delete")) {
                // The id plus "/" matches descendants. For example, renaming folder "s" to "lib"
                // maps focused "s/a.lua" to "lib/a.lua" by appending the path suffix to
                // Destination, while a delete moves focus to the parent folder.
                var prefix = id + "/"; if (focused != null && (focused.id().equals(id) || focused.id().startsWith(prefix))) { var nextRoot = action.equals("cut") ? res.getString("DestinationRoot") : root; var nextPath = action.equals("delete") ? ScriptFiles.parent(path) : res.getString("Destination") + focused.path().substring(path.length()); focused = new File(nextRoot, nextPath, ScriptFiles.name(nextPath), action.equals("delete") || focused.directory(), readOnlyRoots.contains(nextRoot), nextPath.isEmpty(), focused.depth()); } for (var file : List.copyOf(openFiles.values())) if (file.id().equals(id) || file.id().startsWith(prefix)) {
                    // A delete closes the deleted file and every open file below the deleted
                    // folder.
                    if (action.equals("delete")) { closeFile(file.id()); continue; }
                    var nextRoot = action.equals("cut") ? res.getString("DestinationRoot") : root; var nextPath = res.getString("Destination") + file.path().substring(path.length()); var next = new File(nextRoot, nextPath, ScriptFiles.name(nextPath), false, file.readOnly(), false, file.depth());
                    // redirects stay one step deep: after a to b and then b to c, replaceAll turns
                    // a to b into a to c, and the new b to c entry is added. Removing the new id
                    // drops an entry pointing back to itself.
                    openFiles.remove(file.id()); openFiles.put(next.id(), next); buffers.move(file.id(), next.id()); if (restoring.remove(file.id())) { restoring.add(next.id()); restoreRequests.remove(file.id()); } redirects.replaceAll((key, val) -> val.equals(file.id()) ? next.id() : val); redirects.remove(next.id()); redirects.put(file.id(), next.id()); if (selected != null && selected.id().equals(file.id())) activateFile(next);
                }
                // The owner is notified once after all tabs were moved or closed.
                selection.run();
            }
            // Since children was cleared above, every expanded folder is listed again so the tree
            // reflects the change.
            for (var key : expanded) if (roots.containsKey(key.split("\n", 2)[0])) load(key.split("\n", 2)[0], key.split("\n", 2)[1]);
        }
    }
    private CompoundTag request (String action, String root, String path) {
        var req = new CompoundTag(); req.putString("Action", action); req.putString("Root", root); req.putString("Path", path); return req;
    }
    /**
     * requested.add returns false while a listing is outstanding, so repeated calls send at most
     * one request.
     */
    private void load (String root, String path) { var id = root + "\n" + path; if (requested.add(id)) send.accept(this.request("list", root, path)); }
    private List<File> rows () {
        // Root rows are directories with an empty path and are marked protected, so they can't be
        // renamed, deleted or cut.
        var rows = new ArrayList<File>(); roots.forEach((id, name) -> append(rows, new File(id, "", name, true, readOnlyRoots.contains(id), true, 0))); return rows;
    }
    private void append (List<File> rows, File file) {
        // Depth is recomputed from the parent each time, and expansion stops past depth 64, which
        // caps recursion if listings ever loop back on themselves.
        rows.add(file); if (!expanded.contains(file.id()) || file.depth() > 64) return; for (var child : children.getOrDefault(file.id(), List.of())) append(rows, new File(child.root(), child.path(), child.name(), child.directory(), child.readOnly(), child.protectedEntry(), file.depth() + 1));
    }
    /**
     * Allows 20 pixels of slack past the last row; for example, 10 rows in a 150-pixel-tall area
     * give a maximum scroll of 180 - 150 + 20 = 50.
     */
    private void clampScroll () { scroll = Math.clamp(scroll, 0, Math.max(0, rows().size() * 18 - bounds.height() + 20)); }

    public void render (GuiGraphics graphics, HelpModalStyle style, int mx, int my) {
        renderToolbar(graphics, style, mx, my);
        // Scissoring clips partly visible rows at the panel edges.
        if (bounds.height() <= 0) return; graphics.enableScissor(bounds.x(), bounds.y(), bounds.right(), bounds.bottom()); var rows = rows();
        for (var idx = 0; idx < rows.size(); idx++) {
            // Rows wholly above or below the panel are skipped, but still count toward each row's
            // position.
            var file = rows.get(idx); var y = bounds.y() + idx * 18 - scroll; if (y + 18 < bounds.y() || y >= bounds.bottom()) continue;
            // Highlights the focused row, or the selected file when nothing is focused.
            if (file.id().equals(focused == null ? selected() : focused.id())) graphics.fill(bounds.x() + 3, y, bounds.right() - 3, y + 17, style.border());
            // Top-level paths "rom" and "disk" with an optional number get fixed labels, so
            // "disk2" shows as "Disk2" and a plain "disk" shows as "Disk".
            var name = file.path().equals("rom") ? "ROM" : file.path().matches("disk[0-9]*") ? "Disk" + file.path().substring(4) : file.name();
            // Folders show "v " when expanded and "> " when collapsed, and each depth level
            // indents by 10 pixels.
            var label = (file.directory() ? expanded.contains(file.id()) ? "v " : "> " : "  ") + name; var x = bounds.x() + 7 + file.depth() * 10;
            graphics.drawString(font, font.plainSubstrByWidth(label, Math.max(1, bounds.right() - x - 5)), x, y + 4, file.readOnly() ? style.muted() : style.text(), false);
        }
        if (rows.isEmpty()) graphics.drawWordWrap(font, Component.literal("No connected storage"), bounds.x() + 8, bounds.y() + 5, Math.max(1, bounds.width() - 16), style.muted());
        // The message bar covers the bottom 17 pixels, and the text is cut to the panel width; the
        // full text appears as a tooltip in renderOverlay.
        if (!message.isEmpty()) { graphics.fill(bounds.x(), bounds.bottom() - 17, bounds.right(), bounds.bottom(), style.panel()); graphics.drawString(font, font.plainSubstrByWidth(message, Math.max(1, bounds.width() - 12)), bounds.x() + 6, bounds.bottom() - 12, style.muted(), false); }
        graphics.disableScissor();
    }
    public void renderOverlay (GuiGraphics graphics, HelpModalStyle style, int mx, int my) {
        // The menu is drawn 350 units forward so it sits above other panel contents, and the row
        // under the mouse is highlighted.
        if (!menu.isEmpty()) { var rect = menuBounds(); graphics.pose().pushPose(); graphics.pose().translate(0, 0, 350); graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), style.panel()); graphics.renderOutline(rect.x(), rect.y(), rect.width(), rect.height(), style.border()); for (var idx = 0; idx < menu.size(); idx++) { var y = rect.y() + 2 + idx * 18; if (mx >= rect.x() && mx < rect.right() && my >= y && my < y + 18) graphics.fill(rect.x() + 1, y, rect.right() - 1, y + 18, style.border()); graphics.drawString(font, menu.get(idx), rect.x() + 6, y + 5, style.text(), false); } graphics.pose().popPose(); }
        if (modal != null) { modal.appearance(style, null); modal.render(graphics, graphics.guiWidth(), graphics.guiHeight(), mx, my, 0); }
        if (!message.isEmpty() && bounds.contains(mx, my)) graphics.renderTooltip(font, Component.literal(message), mx, my);
    }
    private Rect menuBounds () { return new Rect(menuX, menuY, 152, menu.size() * 18 + 4); }
    public boolean modalOpen () { return modal != null || !menu.isEmpty(); }
    public boolean overlayClick (double mx, double my, int button) {
        // Any click closes the menu, inside or not; the row index comes from the 2-pixel top
        // padding and 18-pixel rows.
        if (modal != null) return modal.mouseClicked(mx, my, button); if (menu.isEmpty()) return false; var rect = menuBounds(); var idx = (int) ((my - rect.y() - 2D) / 18D); var action = rect.contains(mx, my) && idx >= 0 && idx < menu.size() ? menu.get(idx) : ""; menu = List.of();
        // In destination mode the same index picks from destinations, whose order matches the menu
        // labels; only a left click inside the box exports.
        if (choosingDestination) { choosingDestination = false; if (button == 0 && rect.contains(mx, my) && idx >= 0 && idx < destinations.size()) export(destinations.get(idx)); }
        else if (button == 0) action(action);
        return true;
    }
    public boolean mouseClicked (double mx, double my, int button) {
        // The column under the mouse picks an icon, and disabled icons still consume the click.
        if (toolbar.contains(mx, my)) { var idx = (int) ((mx - toolbar.x()) / toolbarStep()); if (button == 0 && idx >= 0 && idx < FileActionIcon.toolbar().length) { var icon = FileActionIcon.toolbar()[idx]; if (enabled(icon)) perform(icon.label); } return true; }
        // The row index adds the scroll offset back in, and clicking an empty area below the rows
        // consumes the click without changing focus.
        if (!bounds.contains(mx, my)) return false; var idx = (int) ((my - bounds.y() + scroll) / 18D); var rows = rows(); if (idx < 0 || idx >= rows.size()) return true; var file = rows.get(idx); focused = file;
        if (button == 1) {
            // Menu entries follow the row's flags: folders that aren't read-only allow New File
            // and Paste, files allow preview and import, and only unprotected, writable non-root
            // rows allow Rename, Delete and Cut.
            choosingDestination = false; menuFile = file; var actions = new ArrayList<String>(); if (file.directory() && !file.readOnly()) actions.add("New File"); if (!file.directory()) { actions.add("Load in preview"); if (importScript != null) actions.add(importLabel); } if (!file.path().isEmpty()) { if (!file.readOnly() && !file.protectedEntry()) { actions.add("Rename"); actions.add("Delete"); actions.add("Cut"); } actions.add("Copy"); } if (file.directory() && !file.readOnly() && clipboard != null) actions.add("Paste"); if (reveal != null) actions.add("Reveal in file explorer"); menu = List.copyOf(actions); var mc = Minecraft.getInstance(); menuX = Math.clamp((int) mx, 0, Math.max(0, mc.getWindow().getGuiScaledWidth() - 154)); menuY = Math.clamp((int) my, 0, Math.max(0, mc.getWindow().getGuiScaledHeight() - menu.size() * 18 - 4));
        } else if (button == 0) {
            // A folder is listed when it is expanded and simply collapsed otherwise.
            if (file.directory()) { if (!expanded.remove(file.id())) { expanded.add(file.id()); load(file.root(), file.path()); } }
            else select(file);
        }
        return true;
    }
    /**
     * Any running session is closed before the new file starts, so only one preview is live at a
     * time.
     */
    private void preview (String root, String path) { stopPreview(); previewRoot = root; previewPath = path; terminal = null; previewError = ""; startPreview(); }
    private void action (String action) {
        // Actions apply to the row stored when the menu opened or by perform, not to the current
        // focus.
        if (menuFile == null) return; var file = menuFile;
        // The import label is configurable, so it is matched before the switch over fixed labels.
        if (action.equals(importLabel)) { readScript(file, importScript, "library"); return; }
        switch (action) {
            // The new file is created inside the menu folder, and a name containing a slash is
            // refused.
            case "New File" -> { modal = new TextInputModal(font, Component.literal("New File"), Component.literal("File name"), "untitled.lua", 255, name -> { try { if (name.contains("/")) throw new IllegalArgumentException("Use a file name"); send.accept(this.request("create", file.root(), ScriptFiles.child(file.path(), name))); } catch (IllegalArgumentException ex) { message = ex.getMessage(); } }, () -> modal = null); modal.confirmLabel(Component.literal("Create")); }
            case "Rename" -> {
                // Rename keeps the file in its current parent folder; only the last segment
                // changes.
                modal = new TextInputModal(font, Component.literal("Rename"), Component.literal("Name"), file.name(), 255, name -> { try { if (name.contains("/")) throw new IllegalArgumentException("Use a file name"); var req = this.request("rename", file.root(), file.path()); req.putString("Destination", ScriptFiles.child(ScriptFiles.parent(file.path()), name)); send.accept(req); } catch (IllegalArgumentException ex) { message = ex.getMessage(); } }, () -> modal = null);
                modal.confirmLabel(Component.literal("Rename"));
            }
            // Copy and Cut only remember the row; nothing is sent until Paste.
            case "Copy", "Cut" -> { clipboard = file; cut = action.equals("Cut"); }
            case "Paste" -> {
                // The clipboard and cut flag are captured now, so a later Copy or Cut while the
                // modal is open doesn't change this paste.
                if (clipboard == null) return; var copied = clipboard; var moving = cut;
                Consumer<String> paste = name -> { try { if (name.contains("/")) throw new IllegalArgumentException("Use a file name"); var req = this.request(moving ? "cut" : "copy", copied.root(), copied.path()); req.putString("DestinationRoot", file.root()); req.putString("Destination", ScriptFiles.child(file.path(), name)); send.accept(req); } catch (IllegalArgumentException ex) { message = ex.getMessage(); } };
                // A name clash is checked only against the cached listing of the target folder; on
                // a clash the user picks a new name, and otherwise the original name is sent.
                if (children.getOrDefault(file.id(), List.of()).stream().anyMatch(child -> child.name().equals(copied.name()))) { modal = new TextInputModal(font, Component.literal("Paste as"), Component.literal("Name"), copied.name(), 255, paste, () -> modal = null); modal.confirmLabel(Component.literal("Paste")); }
                else paste.accept(copied.name());
            }
            case "Load in preview" -> preview(file.root(), file.path());
            // This label isn't added by the context menu, but it can be reached through perform.
            case "Add to Graph" -> readScript(file, addToGraph, "graph");
            case "Delete" -> send.accept(this.request("delete", file.root(), file.path()));
            case "Reveal in file explorer" -> { if (reveal != null) send.accept(this.request("reveal", file.root(), file.path())); }
        }
    }
    private void readScript (File file, BiConsumer<String, String> callback, String mode) {
        // Folders are ignored; open files use their buffered text, including unsaved edits, so no
        // request is needed.
        if (file.directory() || callback == null) return; var source = buffers.source(file.id());
        // Otherwise a read tagged with the mode is sent, and accept routes its reply to the
        // matching callback.
        if (source != null) callback.accept(file.name(), source); else { var req = this.request("read", file.root(), file.path()); req.putString("ScriptAction", mode); send.accept(req); }
    }
    /**
     * Prefers the focused row while its root still exists, then the selected file, then a
     * synthetic row for the first root.
     */
    private File target () { if (focused != null && roots.containsKey(focused.root())) return focused; if (selected != null) return selected; return roots.isEmpty() ? null : new File(roots.keySet().iterator().next(), "", roots.values().iterator().next(), true, readOnlyRoots.contains(roots.keySet().iterator().next()), true, 0); }
    /**
     * A file maps to its parent folder, which counts as read-only if the root or the file is
     * read-only; an empty parent path marks it as protected.
     */
    private File directory (File file) { if (file == null || file.directory()) return file; var path = ScriptFiles.parent(file.path()); return new File(file.root(), path, ScriptFiles.name(path), true, readOnlyRoots.contains(file.root()) || file.readOnly(), path.isEmpty(), 0); }
    private boolean enabled (FileActionIcon icon) {
        var file = target(); if (file == null) return false;
        return switch (icon) {
            case NEW_FILE -> !directory(file).readOnly();
            // Delete and Cut are offered under the same conditions as in the context menu.
            case DELETE, CUT -> !file.path().isEmpty() && !file.readOnly() && !file.protectedEntry();
            case COPY -> !file.path().isEmpty();
            case PASTE -> clipboard != null && !directory(file).readOnly();
            case ADD_GRAPH -> addToGraph != null && !file.directory();
            case TO_STORAGE -> false;
        };
    }
    /**
     * New File and Paste act on the folder holding the target; everything else acts on the target
     * itself.
     */
    public void perform (String action) { var file = target(); if (file == null) return; menuFile = action.equals("New File") || action.equals("Paste") ? directory(file) : file; action(action); }
    /**
     * Buttons share the toolbar width, capped at 23 pixels and never below 1; for example, a
     * 140-wide toolbar with 7 icons gives 20-pixel steps.
     */
    private int toolbarStep () { return Math.max(1, Math.min(23, toolbar.width() / FileActionIcon.toolbar().length)); }
    private void renderToolbar (GuiGraphics graphics, HelpModalStyle style, int mx, int my) {
        for (var idx = 0; idx < FileActionIcon.toolbar().length; idx++) {
            // Icons that would extend past the right edge are not drawn.
            var icon = FileActionIcon.toolbar()[idx]; var rect = new Rect(toolbar.x() + idx * toolbarStep(), toolbar.y(), toolbarStep() - 2, 20); if (rect.right() > toolbar.right()) break; var enabled = enabled(icon);
            graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), enabled && rect.contains(mx, my) ? style.border() : style.panel());
            icon.draw(graphics, rect.x() + 3, rect.y() + 3, enabled ? style.text() : style.muted());
        }
    }
    public void renderToolbarTooltip (GuiGraphics graphics, int mx, int my) {
        // Uses the same step math as the click handler, so the tooltip matches the icon a click
        // would trigger.
        if (!toolbar.contains(mx, my)) return; var idx = (mx - toolbar.x()) / toolbarStep();
        if (idx >= 0 && idx < FileActionIcon.toolbar().length) graphics.renderTooltip(font, Component.literal(FileActionIcon.toolbar()[idx].label), mx, my);
    }
    /**
     * One scroll unit moves one 18-pixel row, and the result is clamped to the content height.
     */
    public boolean mouseScrolled (double mx, double my, double amount) { if (!bounds.contains(mx, my)) return false; scroll -= (int) (amount * 18D); clampScroll(); return true; }
    public boolean charTyped (char ch) { return modal != null && modal.charTyped(ch, 0); }
    /**
     * Escape closes the menu, and any other key is swallowed while a menu is open.
     */
    public boolean keyPressed (int key) { if (modal != null) return modal.keyPressed(key, 0, 0); if (menu.isEmpty()) return false; if (key == GLFW.GLFW_KEY_ESCAPE) menu = List.of(); return true; }
}
