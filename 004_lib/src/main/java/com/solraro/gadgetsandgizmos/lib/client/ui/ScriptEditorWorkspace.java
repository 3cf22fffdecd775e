/*
 * Builds a three-column Lua editing screen: a left browser that lists script documents and, when
 * storage is attached, a file tree; a center tab strip, toolbar and shared CodeEditor; and a right
 * column with a terminal view above the active document's status, errors and output results.
 * Callers push data in through refresh and sizes through bounds, and both end in layout, which
 * recomputes every Rect. render draws from those rectangles and the mouse handlers hit-test the
 * same ones, so layout must run after any size, collapse or toolbar change. A tab points either at
 * a graph script document or at a storage file owned by ScriptFileWorkspace, and fileActive
 * decides which of the two feeds the editor, the terminal input and the save action. Closing dirty
 * files goes through a modal prompt whose deferred action runs only once tick sees the saves
 * finish, or right away after a discard.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.script.LuaCompletions;
import com.solraro.gadgetsandgizmos.lib.script.LuaScripts;
import com.solraro.gadgetsandgizmos.lib.script.ScriptEditorTabs;
import com.solraro.gadgetsandgizmos.lib.script.ScriptInput;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPeripheral;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;
import com.solraro.gadgetsandgizmos.lib.script.ScriptWorkspaceState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

// Builds and coordinates the complete Lua editor workspace.
public final class ScriptEditorWorkspace {
  /**
   * Snapshot of one script as the workspace shows it: source text, input and output port names,
   * the latest results keyed by output port, status and error text, the current input values shown
   * in dropdown tooltips, and an optional terminal.
   */
  public record Document(String id, String name, String source, List<String> inputs, List<String> outputs,
      Map<String, GraphValue> results, String status, String error, Map<String, GraphValue> inputValues,
      ScriptTerminal terminal) {
    /**
     * Leaves terminal null, so the results column shows the attach hint instead of a live
     * terminal.
     */
    public Document(String id, String name, String source, List<String> inputs, List<String> outputs,
        Map<String, GraphValue> results, String status, String error, Map<String, GraphValue> inputValues) { this(id, name, source, inputs, outputs, results, status, error, inputValues, null); }
    /**
     * Supplies an empty input-value map, so hovering the input dropdown shows no value tooltips.
     */
    public Document(String id, String name, String source, List<String> inputs, List<String> outputs,
        Map<String, GraphValue> results, String status, String error) { this(id, name, source, inputs, outputs, results, status, error, Map.of()); }
  }
  /**
   * Passed to the painter so it can style each kind of area differently; the default paint path
   * only singles out CANVAS.
   */
  public enum Surface { CANVAS, SIDEBAR, HEADER, BUTTON, ROW, DROPDOWN }

  /**
   * Custom drawing hook. When Appearance carries one, paint hands every background to it and draws
   * no default fill of its own.
   */
  @FunctionalInterface
  public interface Painter { void draw(GuiGraphics graphics, Surface surface, int x, int y, int width, int height,
      boolean hovered, boolean selected); }

  /**
   * style supplies the panel, border, text, muted and accent colors; canvas, selected and error
   * add the workspace background, the highlight color and the error text color.
   */
  public record Appearance(HelpModalStyle style, int canvas, int selected, int error, Painter painter) { }

  /**
   * Starts with a null painter, so flat default fills are drawn until appearance(...) replaces
   * this.
   */
  private Appearance appearance = new Appearance(new HelpModalStyle(0xff17212d, 0xff202d3b, 0xff3b4f69,
      0xffeaf2ff, 0xff91a4bc, 0xffaebeff), 0xff121923, 0xff3b4f69, 0xffff9696, null);
  private final Font font;
  /**
   * One editor is shared by all tabs; each tab's editor state is parked in editorStates and
   * swapped back in by refresh.
   */
  private final CodeEditor editor;
  private final ScriptTerminalView terminalView = new ScriptTerminalView();
  /**
   * Told the document id whenever a script document becomes the selection.
   */
  private final Consumer<String> select;
  private List<Document> documents = List.of();
  private List<String> api = List.of();
  /**
   * Id of the current script document. refresh leaves it unchanged while a file tab is active, so
   * place, edit callbacks and terminal input keep addressing the last script.
   */
  private String selected = "";
  /**
   * The other rectangles share this 1x1 placeholder until the first layout replaces them.
   */
  private Rect bounds = new Rect(0, 0, 1, 1);
  private Rect code = bounds;
  private Rect input = bounds;
  private Rect output = bounds;
  private Rect wrapButton = bounds;
  private Runnable wrapPeripheral;
  private int leftWidth;
  private int rightWidth;
  /**
   * -1 means the results column was never resized by hand, so layout uses defaultRightWidth.
   */
  private int preferredRightWidth = -1;
  /**
   * -1 means no dragged limit; the terminal then keeps its aspect-fitted height, capped only by
   * the column height.
   */
  private int preferredTerminalHeight = -1;
  /**
   * Height reserved above the tab strip, taken from reservedHeight in bounds(...).
   */
  private int tabHeight;
  private int footerHeight;
  private int defaultRightWidth;
  private Rect resultsResize = bounds;
  private Rect terminalResize = bounds;
  private Rect terminalArea = bounds;
  private boolean resizingResults;
  private boolean resizingTerminal;
  /**
   * Y coordinate where the results text begins, just below the terminal resize handle.
   */
  private int resultsTop;

  private int browserScroll;
  private int resultsScroll;
  private int resultsHeight;
  /**
   * 0 when closed, 1 for the input-port list, 2 for the output-port list.
   */
  private int dropdown;
  private int dropdownScroll;
  private Runnable create;
  private Consumer<String> place;
  private Rect createButton = bounds;
  private Rect placeButton = bounds;
  /**
   * Y of the first script row. Both layout and layoutBrowser set it, using the same rule.
   */
  private int browserTop;
  private Consumer<String> rename;
  private Consumer<String> delete;
  private ScriptFileWorkspace files;
  private String scriptsTitle = "Scripts";
  private String filesTitle = "Storage";
  private boolean scriptsCollapsed;
  private boolean filesCollapsed;
  private boolean resizingBrowser;
  /**
   * -1 means the scripts section takes half of the column height by default.
   */
  private int preferredScriptHeight = -1;
  private Rect scriptsHeader = bounds;
  private Rect filesHeader = bounds;
  private Rect browserResize = bounds;
  private Rect scriptArea = bounds;
  /**
   * Key of the tab whose content the shared editor currently holds; refresh compares it with the
   * active tab to detect a switch.
   */
  private String editorId = "";
  private BiConsumer<String, ScriptInput> terminalInput;
  private final ScriptEditorTabs tabs = new ScriptEditorTabs();
  /**
   * Saved editor state per tab key, dropped when its tab closes or disappears.
   */
  private final Map<String, CodeEditor.State> editorStates = new LinkedHashMap<>();
  /**
   * Once true, refresh stops opening the first document by itself, so closing every tab leaves the
   * workspace empty.
   */
  private boolean initializedTabs;
  /**
   * One-shot request that renderTabs consumes to scroll the active tab into view.
   */
  private boolean revealTab;
  private int tabScroll;
  private Rect tabStrip = bounds;
  private Rect fileNameArea = bounds;
  private Rect saveButton = bounds;
  private Rect autosaveButton = bounds;
  private Runnable saveDocument;
  /**
   * Non-null while the unsaved-changes prompt is shown; mouse, scroll, drag, typing and key input
   * all go to the prompt then.
   */
  private Runnable pendingClose;
  private List<String> closingFiles = List.of();
  /**
   * True from pressing Save in the prompt until tick sees every closing file clean or an error
   * appears.
   */
  private boolean waitingForSave;
  private String closeError = "";
  private Rect closePrompt = bounds;

  /**
   * The edit callback checks fileActive on every change rather than once, so the same editor
   * writes into the storage buffer for a file tab or reports the selected script id and new source
   * to changed.
   */
  public ScriptEditorWorkspace(Font font, Consumer<String> select, BiConsumer<String, String> changed) {
    this.font = font;
    this.select = select;
    editor = new CodeEditor(font, value -> {
      if (fileActive()) files.changed(value);
      else changed.accept(selected, value);
    });
  }

  /** Sets the titles of the script and storage browser sections. */
  public void browserTitles(String scripts, String files) { scriptsTitle = scripts; filesTitle = files; }

  /**
   * Storage selection changes open a file tab when storage reports an active selection, then
   * refresh with the current documents. Selecting a file in the tree therefore switches the editor
   * without involving the caller.
   */
  public void files(ScriptFileWorkspace files) {
    this.files = files;
    files.selection(() -> {
      if (files.active()) tabs.open(new ScriptEditorTabs.Tab(files.selected(), files.name(files.selected()), true));
      revealTab = true;
      refresh(documents, selected);
    });
  }

  public ScriptFileWorkspace files() { return files; }

  public void tick() { tick(true); }

  /**
   * Storage is ticked first, with a flag for whether a file tab has focus. The save-before-close
   * wait then advances: the first non-empty error among the closing files stops the wait and is
   * shown in the prompt. Once no closing file is dirty or still saving, the deferred action runs.
   * With two files closing and one save still in progress, the prompt simply keeps waiting into
   * the next tick.
   */
  public void tick(boolean active) {
    if (files != null) files.tick(active, active && fileActive());
    if (pendingClose == null || !waitingForSave) return;
    closeError = closingFiles.stream().map(files::error).filter(value -> !value.isEmpty())
        .findFirst().orElse("");
    if (!closeError.isEmpty()) { waitingForSave = false; return; }
    if (closingFiles.stream().noneMatch(id -> files.dirty(id) || files.saving(id))) finishClose();
  }

  /** Saves the storage files, if storage is attached. */
  public void saveFiles() { if (files != null) files.save(true); }


  /** Returns the editor tab model. */
  public ScriptEditorTabs tabs() { return tabs; }

  /**
   * Captures tabs, the active key, expanded folders, collapse flags and the three preferred sizes,
   * including -1 for sizes never dragged.
   */
  public ScriptWorkspaceState state() {
    return new ScriptWorkspaceState(tabs.tabs(), tabs.active() == null ? "" : tabs.active().key(),
        files == null ? Set.of() : files.expanded(), scriptsCollapsed, filesCollapsed,
        preferredScriptHeight, preferredRightWidth, preferredTerminalHeight);
  }

  /**
   * blur comes first so no focus or drag survives. initializedTabs is set so refresh cannot
   * auto-open a document over the restored set. File tabs are dropped when no storage is attached,
   * and storage reopens its files before the tabs are restored, so the later retain in refresh
   * keeps them. layout runs last so the restored sizes take effect.
   */
  public void restore(ScriptWorkspaceState state) {
    if (state == null) return;
    blur();
    initializedTabs = true;
    List<ScriptEditorTabs.Tab> visible = state.tabs().stream()
        .filter(tab -> !tab.file() || files != null).toList();
    if (files != null) files.restore(visible.stream().filter(ScriptEditorTabs.Tab::file)
        .map(ScriptEditorTabs.Tab::id).toList(), state.expanded());
    tabs.restore(visible, state.active());
    scriptsCollapsed = state.scriptsCollapsed();
    filesCollapsed = state.filesCollapsed();
    preferredScriptHeight = state.scriptHeight();
    preferredRightWidth = state.resultsWidth();
    preferredTerminalHeight = state.terminalHeight();
    activateCurrent();
    layout();
  }


  /**
   * Public view of fileActive for callers outside the class.
   */
  public boolean storageActive() { return fileActive(); }

  /** Reports whether a modal is covering the workspace. */
  public boolean modalOpen() { return pendingClose != null || files != null && files.modalOpen(); }

  public void saveDocument(Runnable action) { saveDocument = action; }

  /**
   * A file tab saves that file through storage; otherwise the saveDocument hook runs if one was
   * set, and nothing happens without it.
   */
  public void saveCurrent() {
    if (fileActive()) files.save(files.selected());
    else if (saveDocument != null) saveDocument.run();
  }

  /**
   * A file tab alone is not enough: storage must be attached and also report an active selection.
   */
  private boolean fileActive() {
    return tabs.active() != null && tabs.active().file() && files != null && files.active();
  }

  /**
   * Unknown ids are ignored. Opening a script clears the storage selection, which makes fileActive
   * false before refresh loads the document.
   */
  public void openDocument(String id) {
    Document doc = documents.stream().filter(value -> value.id().equals(id)).findFirst().orElse(null);
    if (doc == null) return;
    tabs.open(new ScriptEditorTabs.Tab(id, doc.name(), false));
    initializedTabs = true;
    revealTab = true;
    if (files != null) files.clearSelection();
    selected = id;
    select.accept(id);
    refresh(documents, id);
  }

  /**
   * Returns false when no open storage file is dirty, so the caller can close at once. true means
   * the prompt is showing and action is deferred until a save or discard finishes.
   */
  public boolean requestClose(Runnable action) {
    List<String> dirty = files == null ? List.of() : files.openFiles().stream()
        .filter(files::dirty).toList();
    if (dirty.isEmpty()) return false;
    promptClose(dirty, action);
    return true;
  }

  /**
   * The close steps are wrapped in a Runnable so the prompt can defer them; the tab's saved editor
   * state is discarded with it.
   */
  public void closeTab(String key) {
    ScriptEditorTabs.Tab tab = tabs.tabs().stream().filter(value -> value.key().equals(key)).findFirst().orElse(null);
    if (tab == null) return;
    Runnable close = () -> {
      if (tab.file() && files != null) files.closeFile(tab.id());
      tabs.close(key);
      editorStates.remove(key);
      activateCurrent();
    };
    // Only file tabs count as dirty, so script tabs always close immediately.
    if (tab.file() && files.dirty(tab.id())) promptClose(List.of(tab.id()), close);
    else close.run();
  }

  /**
   * For a script tab this syncs selected and notifies the caller; file tabs are brought into
   * storage by the refresh that follows.
   */
  private void activateCurrent() {
    ScriptEditorTabs.Tab tab = tabs.active();
    if (tab != null && !tab.file()) {
      selected = tab.id();
      if (files != null) files.clearSelection();
      select.accept(selected);
    }
    refresh(documents, selected);
    revealTab = true;
  }

  /**
   * Script documents are always editable; a file tab is editable unless storage marks it read
   * only.
   */
  private boolean editable() { return !fileActive() || !files.readOnly(); }

  /**
   * The editor's style is built from the canvas and selected colors together with the panel, text,
   * muted and accent colors of the shared style.
   */
  public void appearance(Appearance value) {
    appearance = value;
    editor.appearance(new HelpModalStyle(value.canvas(), value.style().panel(), value.selected(),
        value.style().text(), value.style().muted(), value.style().accent()));
  }

  /**
   * Read again only when refresh rebuilds the completion list, so a change shows after the next
   * refresh.
   */
  public void api(List<String> valuesIn) { api = List.copyOf(valuesIn); }

  /**
   * A null create hides the new-function button and, at the next layout, moves the script list up
   * from 82 to 30 pixels below the top.
   */
  public void actions(Runnable create, Consumer<String> place) {
    this.create = create;
    this.place = place;
  }

  public void documentActions(Consumer<String> rename, Consumer<String> delete) {
    this.rename = rename;
    this.delete = delete;
  }

  /**
   * Whether this is set changes layout: on a narrow code column the wrap button drops to a second
   * toolbar row.
   */
  public void wrapPeripheral(Runnable action) { wrapPeripheral = action; }

  public void peripherals(List<ScriptPeripheral> values) { editor.peripherals(values); }

  public void insert(String text) { editor.insert(text); }

  /**
   * Terminal events go to storage while a file tab is active, otherwise to input together with the
   * selected script id.
   */
  public void terminalInput(BiConsumer<String, ScriptInput> input) {
    terminalInput = input;
    blur();
    terminalView.input(event -> {
      if (fileActive()) files.terminalInput(event);
      else if (terminalInput != null) terminalInput.accept(selected, event);
    });
  }

  public boolean terminalFocused() { return terminalView.focused(); }

  public int resultsWidth() { return rightWidth; }

  /**
   * Negative heights become 0; the change applies at the next layout.
   */
  public void footerHeight(int height) { footerHeight = Math.max(0, height); }

  /**
   * Spans the code column and sits at the bottom of the workspace, in the space layout keeps free
   * below the code area.
   */
  public Rect footerBounds() { return new Rect(code.x(), bounds.bottom() - footerHeight, code.width(), footerHeight); }

  /**
   * Also ends any drag in progress through mouseReleased.
   */
  public void blur() { terminalView.blur(); editor.focused(false); mouseReleased(); }
  /**
   * Works in four steps: re-key file tabs to storage's ids and names and pick up renamed
   * documents; drop tabs whose file closed or whose document vanished; auto-open a first document
   * if no tab was ever opened; then, if the active tab changed, save the outgoing editor state and
   * load the new source, state and completions.
   */
  public void refresh(List<Document> values, String activeId) {
    documents = List.copyOf(values);
    for (ScriptEditorTabs.Tab tab : tabs.tabs()) {
      if (tab.file() && files != null) {
        // Storage may report the file under a different id; the tab and its saved editor state
        // move to the new key.
        String id = files.canonicalId(tab.id());
        if (files.isOpen(id)) {
        ScriptEditorTabs.Tab renamed = new ScriptEditorTabs.Tab(id, files.name(id), true);
        if (!tab.key().equals(renamed.key())) {
          CodeEditor.State state = editorStates.remove(tab.key());
          if (state != null) editorStates.put(renamed.key(), state);
          if (editorId.equals(tab.key())) editorId = renamed.key();
        }
          // Runs even when the key is unchanged, so a new display name still reaches the tab.
          tabs.replace(tab.key(), renamed);
        }
      }
      else documents.stream().filter(doc -> doc.id().equals(tab.id())).findFirst()
          .ifPresent(doc -> tabs.replace(tab.key(), new ScriptEditorTabs.Tab(doc.id(), doc.name(), false)));
    }
    // File tabs stay only while storage has the file open, script tabs only while their document
    // is still in the list.
    tabs.retain(tab -> tab.file()
        ? files != null && files.isOpen(tab.id())
        : documents.stream().anyMatch(doc -> doc.id().equals(tab.id())));
    // Prefers the document named by activeId and falls back to the first one in the list.
    if (!initializedTabs && tabs.active() == null && !documents.isEmpty()) {
      Document first = documents.stream().filter(doc -> doc.id().equals(activeId)).findFirst().orElse(documents.getFirst());
      tabs.open(new ScriptEditorTabs.Tab(first.id(), first.name(), false));
    }
    if (tabs.active() != null) initializedTabs = true;
    ScriptEditorTabs.Tab activeTab = tabs.active();
    String activeTabId = activeTab == null ? "" : activeTab.key();
    // True on any tab switch, including from or to having no tab at all.
    boolean changed = !editorId.equals(activeTabId);
    if (changed) {
      // The outgoing state is kept only if its tab still exists; a closed tab's entry is removed
      // instead.
      if (!editorId.isEmpty() && tabs.tabs().stream().anyMatch(tab -> tab.key().equals(editorId))) editorStates.put(editorId, editor.state());
      else editorStates.remove(editorId);
      blur();
      resultsScroll = 0;
      dropdown = 0;
      revealTab = true;
    }
    // Updated only after the old state has been saved under the previous key.
    editorId = activeTabId;
    if (activeTab != null && activeTab.file()) {
      // Storage is switched only when it does not already show this file, which avoids
      // re-activating it on every refresh.
      if (!activeTab.id().equals(files.selected())) files.activate(activeTab.id());
    } else {
      if (files != null) files.clearSelection();
      selected = activeTab == null ? "" : activeTab.id();
    }
    Document value = document();
    terminalView.terminal(value == null ? null : value.terminal());
    // With no document the editor gets empty source, and the completion rebuild below is skipped.
    if (value == null) { editor.source("", changed); return; }
    editor.source(value.source(), changed);
    // Saved state is restored only on a switch; editorStates.get returns null for a tab never
    // shown before.
    if (changed) editor.restore(editorStates.get(activeTabId));
    // Lua standard names, node.persistentOutputs, the caller's api names, then an access
    // expression for each input and output port of the active document.
    List<String> completions = new ArrayList<>(LuaCompletions.standard());
    completions.add("node.persistentOutputs");
    completions.addAll(api);
    value.inputs().forEach(port -> completions.add(LuaScripts.access("inputs", port)));
    value.outputs().forEach(port -> completions.add(LuaScripts.access("outputs", port)));
    editor.completions(completions);
  }

  /**
   * Returns null whenever no tab is active, even if selected still holds an id; a file tab reads
   * the document from storage.
   */
  private Document document() {
    if (tabs.active() == null) return null;
    if (fileActive()) return files.document();
    return documents.stream().filter(doc -> doc.id().equals(selected)).findFirst().orElse(null);
  }

  /**
   * Default widths: the browser gets a fifth of the width clamped to 100..180, the results column
   * a quarter clamped to 130..230. At 800 wide that is 160 and 200; at 1000 wide, 180 and 230.
   */
  public void bounds(int contentX, int contentY, int contentWidth, int contentHeight) {
    bounds(contentX, contentY, contentWidth, contentHeight, Math.min(180, Math.max(100, contentWidth / 5)),
        Math.min(230, Math.max(130, contentWidth / 4)), 0);
  }

  /**
   * reservedHeight becomes the gap above the tab strip; negative widths become 0.
   */
  public void bounds(int contentX, int contentY, int contentWidth, int contentHeight, int browserWidth,
      int preferredResultsWidth, int reservedHeight) {
    bounds = new Rect(contentX, contentY, contentWidth, contentHeight);
    leftWidth = Math.max(0, browserWidth);
    defaultRightWidth = Math.max(0, preferredResultsWidth);
    tabHeight = reservedHeight;
    layout();
  }

  private void layout() {
    int contentX = bounds.x(), contentY = bounds.y(), contentWidth = bounds.width(), contentHeight = bounds.height();
    // Keeps at least 156 pixels plus the browser width for the code column, but never less than
    // 96. Content 800 with browser 160 gives 484.
    int maximumRight = Math.max(96, contentWidth - leftWidth - 156);
    // A preferred or default width is clamped between min(144, maximum) and the maximum; the long
    // cast picks the Math.clamp overload that returns int.
    rightWidth = Math.clamp(preferredRightWidth < 0 ? (long) defaultRightWidth : preferredRightWidth,
        Math.min(144, maximumRight), maximumRight);
    // The code column gets what the side columns leave minus 16 pixels of margin, at least 30.
    // With 800, 160 and 200 that is 424, starting 168 right of the content edge.
    int codeX = contentX + leftWidth + 8, codeWidth = Math.max(30, contentWidth - leftWidth - rightWidth - 16);
    tabStrip = new Rect(codeX, contentY + tabHeight + 4, codeWidth, 22);
    int y = tabStrip.bottom() + 5;
    input = new Rect(codeX, y, 88, 20);
    output = new Rect(codeX + 94, y, 94, 20);
    // Below 300 pixels of code width the wrap button moves to a second row, 24 pixels down, for
    // script tabs.
    boolean wrapWrapped = wrapPeripheral != null && codeWidth < 300 && !fileActive();
    wrapButton = new Rect(codeX + (wrapWrapped ? 0 : 194), y + (wrapWrapped ? 24 : 0), 106, 20);
    fileNameArea = new Rect(codeX, y, codeWidth, 20);
    // Below 240 pixels the save and autosave buttons move under the file name, 23 pixels down.
    boolean fileToolbarWrapped = fileActive() && codeWidth < 240;
    // Placed 164 pixels from the right edge so that save (50), a 6-pixel gap and autosave (108)
    // end exactly at it.
    saveButton = new Rect(fileToolbarWrapped ? codeX : codeX + codeWidth - 164,
        y + (fileToolbarWrapped ? 23 : 0), 50, 20);
    autosaveButton = new Rect(saveButton.right() + 6, saveButton.y(), 108, 20);
    // The code area starts 27 pixels below the toolbar row, plus whichever second rows were added.
    int codeY = y + 27 + (wrapWrapped ? 24 : 0) + (fileToolbarWrapped ? 23 : 0);
    code = new Rect(codeX, codeY, codeWidth, Math.max(1, bounds.bottom() - codeY - 8 - footerHeight));
    createButton = new Rect(contentX + 8, contentY + 32, Math.max(30, leftWidth - 16), 20);
    placeButton = new Rect(contentX + 8, contentY + 56, Math.max(30, leftWidth - 16), 20);
    // layoutBrowser sets the same value again; this copy keeps the buttons and list consistent
    // until it does.
    browserTop = create == null ? contentY + 30 : contentY + 82;
    layoutBrowser();
    editor.bounds(code.x(), code.y(), code.width(), code.height());
    Rect footer = footerBounds();
    // The status area exists only when a footer height has been set.
    editor.statusBounds(footerHeight > 0 ? ViewportHelpButtons.contentBounds(footer.x(), footer.right(), footer.bottom(), true) : null);
    // The terminal may never take more than the column height minus 112 pixels.
    int maximumTerminalHeight = Math.max(1, contentHeight - 112);
    // Fit the live terminal to the sidebar before applying persisted resizes.
    Document terminalDocument = document();
    // Ratio of pixel height to width for the live terminal, rows times 9 over columns times 6; a
    // 40x20 terminal gives 180/240 = 0.75. Without a terminal a fixed ratio is used.
    double terminalAspect = terminalDocument != null && terminalDocument.terminal() != null
        ? terminalDocument.terminal().height() * 9.0 / (terminalDocument.terminal().width() * 6.0)
        : 0.5588235294117647;
    // Height that fits the terminal to the column width: rightWidth 200 and ratio 0.75 give 184 *
    // 0.75 = 138.
    int fittedTerminalHeight = Math.max(1, (int) Math.round(Math.max(1, rightWidth - 16) * terminalAspect));
    int terminalHeightLimit = preferredTerminalHeight < 0 ? maximumTerminalHeight
        : Math.clamp(preferredTerminalHeight, 1, maximumTerminalHeight);
    // A dragged height can only shrink the terminal below its fitted height, never grow it past
    // that.
    int terminalHeight = Math.min(fittedTerminalHeight, terminalHeightLimit);
    terminalArea = new Rect(bounds.right() - rightWidth + 8, contentY + 33, Math.max(1, rightWidth - 16), terminalHeight);
    terminalResize = new Rect(terminalArea.x(), terminalArea.bottom() + 2, terminalArea.width(), 6);
    // An 8-pixel grab strip straddling the border between code and results, starting 4 pixels left
    // of it.
    resultsResize = new Rect(bounds.right() - rightWidth - 4, contentY + tabHeight,
        8, Math.max(1, contentHeight - tabHeight));
    resultsTop = terminalResize.bottom() + 8;
    terminalView.bounds(terminalArea.x(), terminalArea.y(), terminalArea.width(), terminalArea.height());
  }

  /**
   * Draw order sets stacking: backgrounds, browser, editor, storage tree, results, resize bars and
   * tabs first, then the dropdown, tooltips, storage overlay and close prompt on top.
   */
  public void render(GuiGraphics graphics, int mouseX, int mouseY) {
    paint(graphics, Surface.CANVAS, bounds, false, false);
    paint(graphics, Surface.SIDEBAR, new Rect(bounds.x(), bounds.y(), leftWidth, bounds.height()), false, false);
    paint(graphics, Surface.SIDEBAR, new Rect(bounds.right() - rightWidth, bounds.y(), rightWidth, bounds.height()), false, false);
    paint(graphics, Surface.HEADER, scriptsHeader, scriptsHeader.contains(mouseX, mouseY), false);
    graphics.drawString(font, (scriptsCollapsed ? "> " : "v ") + scriptsTitle,
        scriptsHeader.x() + 8, scriptsHeader.y() + 8, appearance.style().muted(), false);
    if (!scriptsCollapsed && create != null) {
      button(graphics, createButton, "New Lua Function", mouseX, mouseY);
      if (!fileActive() && document() != null && place != null) button(graphics, placeButton, "Add to Graph", mouseX, mouseY);
    }
    Rect viewport = scriptArea;
    if (viewport.height() > 0) {
      graphics.enableScissor(viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
      for (int index = 0; index < documents.size(); index++) {
        Document doc = documents.get(index);
        // Rows are 29 pixels tall on a 31-pixel pitch; rows fully outside the scissor are skipped.
        int rowY = viewport.y() + index * 31 - browserScroll;
        if (rowY + 30 < viewport.y() || rowY >= viewport.bottom()) continue;
        paint(graphics, Surface.ROW, new Rect(viewport.x() + 6, rowY, viewport.width() - 12, 29),
            viewport.contains(mouseX, mouseY) && mouseY >= rowY && mouseY < rowY + 29, !fileActive() && doc.id().equals(selected));
        // Leaves 68 pixels for the rename and delete icons, or 86 when the copy icon is also
        // shown.
        graphics.drawString(font, font.plainSubstrByWidth(doc.name(),
                Math.max(8, leftWidth - (files != null && files.canCopyToStorage() ? 86 : 68))),
            viewport.x() + 22, rowY + 4,
            appearance.style().text(), false);
        graphics.drawString(font, doc.id().substring(0, Math.min(8, doc.id().length())), viewport.x() + 22,
            rowY + 17, appearance.style().muted(), false);
        // Icons sit at fixed offsets from the right edge (copy at -61, pen at -43, trash at -25);
        // mouseClicked tests the same offsets from the browser's right edge.
        Rect pen = new Rect(viewport.right() - 43, rowY + 5, 16, 19);
        Rect trash = new Rect(viewport.right() - 25, rowY + 5, 16, 19);
        if (files != null && files.canCopyToStorage()) {
          Rect copy = new Rect(viewport.right() - 61, rowY + 5, 16, 19);
          paint(graphics, Surface.BUTTON, copy, copy.contains(mouseX, mouseY), false);
          FileActionIcon.TO_STORAGE.draw(graphics, copy.x(), copy.y() + 2, appearance.style().text());
        }
        if (rename != null) {
          paint(graphics, Surface.BUTTON, pen, pen.contains(mouseX, mouseY), false);
          // The pen is drawn as seven overlapping 2x2 blocks stepping diagonally upward.
          for (int pixel = 0; pixel < 7; pixel++)
            graphics.fill(pen.x() + 4 + pixel, pen.y() + 12 - pixel, pen.x() + 6 + pixel,
                pen.y() + 14 - pixel, appearance.style().text());
        }
        if (delete != null) {
          paint(graphics, Surface.BUTTON, trash, trash.contains(mouseX, mouseY), false);
          graphics.hLine(trash.x() + 4, trash.x() + 11, trash.y() + 5, appearance.error());
          graphics.renderOutline(trash.x() + 5, trash.y() + 7, 6, 8, appearance.error());
        }
      }
      graphics.disableScissor();
    }
    if (document() != null) {
      if (!fileActive()) {
        button(graphics, input, "Insert Input", mouseX, mouseY);
        button(graphics, output, "Insert Output", mouseX, mouseY);
        if (wrapPeripheral != null) button(graphics, wrapButton, "Wrap peripheral", mouseX, mouseY);
      } else {
        // With save on the same row, the name stops 8 pixels before it; when the toolbar wraps it
        // may use the full width.
        int nameWidth = saveButton.y() == fileNameArea.y() ? Math.max(1, saveButton.x() - fileNameArea.x() - 8) : fileNameArea.width();
        graphics.drawString(font, font.plainSubstrByWidth(document().name() + (files.dirty(files.selected()) ? " *" : ""), nameWidth),
            fileNameArea.x(), fileNameArea.y() + 6, appearance.style().text(), false);
        button(graphics, saveButton, files.readOnly() ? "Read only" : "Save", mouseX, mouseY);
        button(graphics, autosaveButton, "Autosave: " + (files.autosave() ? "On" : "Off"), mouseX, mouseY);
      }
      editor.render(graphics, mouseX, mouseY);
    }
    else graphics.drawString(font, files == null ? "Create a Lua function to begin." : "Select a script or create a Lua function.",
        code.x() + 4, code.y() + 8, appearance.style().muted(), false);
    if (files != null) {
      paint(graphics, Surface.HEADER, filesHeader, filesHeader.contains(mouseX, mouseY), false);
      graphics.drawString(font, (filesCollapsed ? "> " : "v ") + filesTitle,
          filesHeader.x() + 8, filesHeader.y() + 8, appearance.style().muted(), false);
      graphics.fill(browserResize.x(), browserResize.y() + 2, browserResize.right(), browserResize.y() + 4,
          resizingBrowser || browserResize.contains(mouseX, mouseY) ? appearance.style().accent() : appearance.style().border());
      if (!filesCollapsed) files.render(graphics, appearance.style(), mouseX, mouseY);
    }


    renderResults(graphics);
    graphics.fill(resultsResize.x() + 3, resultsResize.y(), resultsResize.x() + 5, resultsResize.bottom(),
        resizingResults || resultsResize.contains(mouseX, mouseY) ? appearance.style().accent() : appearance.style().border());
    if (document() != null)
      graphics.fill(terminalResize.x(), terminalResize.y() + 2, terminalResize.right(), terminalResize.y() + 4,
          resizingTerminal || terminalResize.contains(mouseX, mouseY) ? appearance.style().accent() : appearance.style().border());
    renderTabs(graphics, mouseX, mouseY);

    if (dropdown != 0) renderDropdown(graphics, mouseX, mouseY);
    // The row under the mouse is recomputed with the same 31-pixel formula mouseClicked uses, so
    // the tooltip matches the copy icon that would be hit.
    if (files != null && files.canCopyToStorage() && scriptArea.contains(mouseX, mouseY)) {
      int index = (mouseY - browserTop + browserScroll) / 31;
      if (index >= 0 && index < documents.size() && new Rect(scriptArea.right() - 61,
          browserTop + index * 31 - browserScroll + 5, 16, 19).contains(mouseX, mouseY))
        graphics.renderTooltip(font, Component.literal("Copy to disk"), mouseX, mouseY);
    }
    if (files != null) {
      files.renderToolbarTooltip(graphics, mouseX, mouseY);
      files.renderOverlay(graphics, appearance.style(), mouseX, mouseY);
    }
    // Drawn last so its dimming layer covers everything else.
    if (pendingClose != null) renderClosePrompt(graphics, mouseX, mouseY);
  }
  /**
   * The header reads PREVIEW for file tabs and RESULTS for scripts. Below the terminal come the
   * status line, the error text if any, and for each output its name, result type and value, or a
   * waiting note. The content height is measured while drawing, so the scroll limit applied at the
   * end always matches this frame's content.
   */
  private void renderResults(GuiGraphics graphics) {
    Document doc = document();
    int x = bounds.right() - rightWidth + 8;
    paint(graphics, Surface.HEADER, new Rect(x - 4, bounds.y() + 2, rightWidth - 8, 25), false, false);
    graphics.drawString(font, fileActive() ? "PREVIEW" : "RESULTS", x + 4, bounds.y() + 10, appearance.style().muted(), false);
    if (doc == null) return;
    graphics.fill(terminalArea.x(), terminalArea.y(), terminalArea.right(), terminalArea.bottom(), 0xff080808);
    if (doc.terminal() != null) terminalView.render(graphics);
    else graphics.drawWordWrap(font, Component.literal("Terminal unavailible, use \"term.attach()\" to enable it"),
        terminalArea.x() + 6, terminalArea.y() + 8, Math.max(1, terminalArea.width() - 12), appearance.style().muted());
    graphics.renderOutline(terminalArea.x(), terminalArea.y(), terminalArea.width(), terminalArea.height(),
        terminalView.focused() ? appearance.style().accent() : appearance.style().border());
    // Drawing starts shifted up by the scroll offset; start records that position for measuring
    // the height.
    int y = resultsTop - resultsScroll, start = y;
    graphics.enableScissor(x - 2, resultsTop, bounds.right() - 4, bounds.bottom());
    // The status turns the error color whenever error text is present.
    y = wrapped(graphics, doc.status(), x, y, doc.error().isEmpty() ? appearance.style().text() : appearance.error());
    if (!doc.error().isEmpty()) y = wrapped(graphics, doc.error(), x, y + 6, appearance.error());
    for (String port : doc.outputs()) {
      y += 9;
      y = wrapped(graphics, port, x, y, appearance.style().accent());
      GraphValue value = doc.results().get(port);
      String text = value == null ? "Waiting for result" : valueText(value);
      if (value != null) y = wrapped(graphics, value.type(), x, y, appearance.style().muted());
      // Only a prefix of very long values is wrapped and drawn.
      if (text.length() > 4096) text = text.substring(0, 4096) + "…";
      y = wrapped(graphics, text, x, y + 2, appearance.style().text());
    }
    graphics.disableScissor();
    // 20 pixels of padding below the last line.
    resultsHeight = y - start + 20;
    // Maximum scroll is content height minus visible height: 300 of content in a 200-pixel area
    // allows 100.
    resultsScroll = Math.clamp(resultsScroll, 0, Math.max(0, resultsHeight - bounds.bottom() + resultsTop));
  }

  /**
   * Values the formatter rejects with IllegalArgumentException are shown as an "Unavailable:"
   * message rather than failing the frame.
   */
  private String valueText(GraphValue value) {
    try { return LuaScripts.value(value); }
    catch (IllegalArgumentException error) { return "Unavailable: " + error.getMessage(); }
  }

  /**
   * Wraps to rightWidth - 20 (at least 20), spaces lines by lineHeight + 3, and returns the y for
   * the next block.
   */
  private int wrapped(GuiGraphics graphics, String value, int x, int y, int color) {
    for (FormattedCharSequence line : font.split(Component.literal(value), Math.max(20, rightWidth - 20))) {
      graphics.drawString(font, line, x, y, color, false);
      y += font.lineHeight + 3;
    }
    return y;
  }

  /**
   * The label is centered horizontally and placed 6 pixels from the top.
   */
  private void button(GuiGraphics graphics, Rect area, String label, int mouseX, int mouseY) {
    paint(graphics, Surface.BUTTON, area, area.contains(mouseX, mouseY), false);
    graphics.drawString(font, label, area.x() + (area.width() - font.width(label)) / 2, area.y() + 6,
        appearance.style().text(), false);
  }

  /**
   * With a painter everything is delegated to it. Otherwise CANVAS always uses the canvas color,
   * and for other surfaces selected beats hovered, which beats the plain panel color.
   */
  private void paint(GuiGraphics graphics, Surface surface, Rect area, boolean hovered, boolean selected) {
    if (appearance.painter() != null) {
      appearance.painter().draw(graphics, surface, area.x(), area.y(), area.width(), area.height(), hovered, selected);
      return;
    }
    final int fill;
    if (surface == Surface.CANVAS) fill = appearance.canvas();
    else if (selected) fill = appearance.selected();
    else if (hovered) fill = appearance.style().border();
    else fill = appearance.style().panel();
    graphics.fill(area.x(), area.y(), area.right(), area.bottom(), fill);
  }

  private List<String> dropdownPorts() {
    Document doc = document();
    return doc == null ? List.of() : dropdown == 1 ? doc.inputs() : doc.outputs();
  }

  /**
   * Rows are the smallest of the port count, 12, and the number of 16-pixel rows that fit below
   * the button, but at least 1 so "No ports" fits. Five ports with room to spare give 5 rows and a
   * height of 84.
   */
  private Rect dropdownBounds() {
    Rect button = dropdown == 1 ? input : output;
    int rows = Math.max(1, Math.min(12, Math.min(dropdownPorts().size(), (bounds.bottom() - button.bottom() - 6) / 16)));
    return new Rect(button.x(), button.bottom() + 2, Math.min(220, code.width()), rows * 16 + 4);
  }

  private void renderDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
    Rect area = dropdownBounds();
    paint(graphics, Surface.DROPDOWN, area, false, false);
    graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
    List<String> ports = dropdownPorts();
    if (ports.isEmpty()) graphics.drawString(font, "No ports", area.x() + 5, area.y() + 5, appearance.style().muted(), false);
    for (int index = 0; index < (area.height() - 4) / 16 && index + dropdownScroll < ports.size(); index++)
      graphics.drawString(font, font.plainSubstrByWidth(ports.get(index + dropdownScroll), area.width() - 10),
          area.x() + 5, area.y() + 5 + index * 16, appearance.style().text(), false);
    graphics.disableScissor();
    // Converts the mouse y into a port index with the same formula as clicks, offset by the
    // dropdown's own scroll.
    int hovered = (mouseY - area.y() - 2) / 16 + dropdownScroll;
    Document doc = document();
    // Only the input list shows value tooltips, taken from the document's current input values.
    if (dropdown == 1 && area.contains(mouseX, mouseY) && hovered >= 0 && hovered < ports.size() && doc != null) {
      GraphValue value = doc.inputValues().get(ports.get(hovered));
      if (value != null) {
        String text = valueText(value);
        if (text.length() > 1024) text = text.substring(0, 1024) + "...";
        graphics.renderTooltip(font, font.split(Component.literal(text), 240), mouseX, mouseY);
      }
    }
  }
  /**
   * Handlers are tried in priority order: close prompt, storage overlay, completion suggestions,
   * tabs, file toolbar, section headers, storage tree, resize handles, terminal, then the wrap,
   * create and place buttons, the open dropdown, the port buttons, the script list and finally the
   * editor. Returns whether the click was inside the workspace.
   */
  public boolean mouseClicked(double mx, double my, int button) {
    if (pendingClose != null) return clickClosePrompt(mx, my, button);
    if (files != null && files.overlayClick(mx, my, button)) return true;
    if (document() != null && editable() && editor.clickSuggestion(mx, my, button)) return true;
    if (tabStrip.contains(mx, my)) return clickTabs(mx, my, button);
    if (fileActive() && button == 0 && saveButton.contains(mx, my)) {
      // A read-only file still consumes the click, it just does not save.
      if (!files.readOnly()) saveCurrent(); return true; }
    if (fileActive() && button == 0 && autosaveButton.contains(mx, my)) {
      files.autosave(!files.autosave()); return true; }
    if (button == 0 && scriptsHeader.contains(mx, my)) { scriptsCollapsed = !scriptsCollapsed; layout(); return true; }
    if (files != null) {
      if (button == 0 && filesHeader.contains(mx, my)) { filesCollapsed = !filesCollapsed; layout(); return true; }
      // Browser resizing starts here; mouseDragged then applies the new height.
      if (button == 0 && browserResize.contains(mx, my)) { blur(); resizingBrowser = true; return true; }
      if (!filesCollapsed && files.mouseClicked(mx, my, button)) return true;
    }
    if (button == 0 && resultsResize.contains(mx, my)) {
      blur(); dropdown = 0; resizingResults = true; return true;
    }
    if (button == 0 && document() != null && terminalResize.contains(mx, my)) {
      blur(); dropdown = 0; resizingTerminal = true; return true;
    }
    if (document() != null && terminalView.mouseClicked(mx, my, button)) { editor.focused(false); dropdown = 0; return true; }
    // Any click that gets this far takes focus away from the terminal.
    terminalView.blur();
    if (!code.contains(mx, my)) editor.focused(false);
    if (!fileActive() && button == 0 && document() != null && wrapPeripheral != null && wrapButton.contains(mx, my)) { dropdown = 0; wrapPeripheral.run(); return true; }
    if (!scriptsCollapsed && button == 0 && create != null && createButton.contains(mx, my)) { create.run(); return true; }
    if (!scriptsCollapsed && !fileActive() && button == 0 && create != null && place != null && document() != null && placeButton.contains(mx, my)) { place.accept(selected); return true; }
    // A click inside the open list inserts the picked port's snippet (left button only) and closes
    // it; a click outside only closes it and carries on, so the click still reaches whatever lies
    // below.
    if (dropdown != 0) {
      Rect area = dropdownBounds();
      if (area.contains(mx, my)) {
        int index = (int) ((my - area.y() - 2.0) / 16.0) + dropdownScroll;
        List<String> ports = dropdownPorts();
        if (button == 0 && index >= 0 && index < ports.size()) editor.insert(dropdown == 1 ? LuaScripts.inputSnippet(ports.get(index)) : LuaScripts.outputSnippet(ports.get(index)));
        dropdown = 0; return true;
      }
      dropdown = 0;
    }
    // Opens the input list (1) or the output list (2), starting from its top.
    if (!fileActive() && button == 0 && (input.contains(mx, my) || output.contains(mx, my))) { dropdown = input.contains(mx, my) ? 1 : 2; dropdownScroll = 0; return true; }
    // The script list consumes every click inside it, including other buttons and empty space
    // below the last row.
    if (scriptArea.contains(mx, my)) {
      // With browserTop at 82, no scroll and the mouse at y 150, (150 - 82) / 31 = 2 selects the
      // third row.
      int index = (int) ((my - browserTop + browserScroll) / 31.0);
      if (button == 0 && index >= 0 && index < documents.size()) {
        String id = documents.get(index).id();
        int rowY = browserTop + index * 31 - browserScroll;
        // bounds.x() + leftWidth equals the list's right edge, so these rectangles match the icons
        // drawn in render.
        if (files != null && files.canCopyToStorage() && new Rect(bounds.x() + leftWidth - 61, rowY + 5, 16, 19).contains(mx, my)) {
          Document doc = documents.get(index);
          files.copyToStorage(doc.name(), doc.source(), (int) mx, (int) my);
        } else if (rename != null && new Rect(bounds.x() + leftWidth - 43, rowY + 5, 16, 19).contains(mx, my)) rename.accept(id);
        else if (delete != null && new Rect(bounds.x() + leftWidth - 25, rowY + 5, 16, 19).contains(mx, my)) delete.accept(id);
        else openDocument(id);
      }
      return true;
    }
    if (document() != null) editor.mouseClicked(mx, my, button);
    return bounds.contains(mx, my);
  }

  /**
   * Always returns true. The prompt swallows scrolling. Tabs move 60 pixels per unit, the dropdown
   * one row per unit, the browser and results 20 pixels per unit; anything else scrolls the
   * editor.
   */
  public boolean mouseScrolled(double mx, double my, double amount) {
    if (pendingClose != null) return true;
    if (document() != null && editor.scrollSuggestions(mx, my, amount)) return true;
    if (tabStrip.contains(mx, my)) { tabScroll = Math.clamp(tabScroll - (int) (amount * 60), 0,
        Math.max(0, tabsWidth() - tabsViewport().width())); return true; }
    if (files != null && !filesCollapsed && files.mouseScrolled(mx, my, amount)) return true;
    if (dropdown != 0 && dropdownBounds().contains(mx, my))
      dropdownScroll = Math.max(0, Math.min(Math.max(0, dropdownPorts().size() - (dropdownBounds().height() - 4) / 16), dropdownScroll - (int) amount));
    else if (terminalArea.contains(mx, my) && document() != null) terminalView.mouseScrolled(mx, my, amount);
    else if (mx < bounds.x() + leftWidth) browserScroll = Math.max(0, Math.min(Math.max(0, documents.size() * 31 - scriptArea.height()), browserScroll - (int) (amount * 20)));
    else if (mx >= bounds.right() - rightWidth) resultsScroll = Math.clamp(resultsScroll - (int) (amount * 20), 0, Math.max(0, resultsHeight - bounds.bottom() + resultsTop));
    else editor.mouseScrolled(amount);
    return true;
  }

  /**
   * A dragged width or height is stored, layout clamps it, and the clamped value is stored back,
   * so the saved preference never exceeds the limits. Dragging the results border to 50 pixels
   * from the edge stores 144 when that is the minimum. The browser height is not read back;
   * layoutBrowser clamps it each time.
   */
  public boolean mouseDragged(double mouseX, double mouseY) {
    if (pendingClose != null) return true;
    if (resizingBrowser) { preferredScriptHeight = (int) mouseY - bounds.y(); layout(); return true; }
    if (resizingResults) { preferredRightWidth = (int) Math.round(bounds.right() - mouseX); layout(); preferredRightWidth = rightWidth; return true; }
    if (resizingTerminal) { preferredTerminalHeight = (int) Math.round(mouseY - terminalArea.y()); layout(); preferredTerminalHeight = terminalArea.height(); return true; }
    return terminalView.mouseDragged(mouseX, mouseY) || editor.mouseDragged(mouseX, mouseY);
  }

  /**
   * Ends all three resize drags along with terminal and editor drags.
   */
  public void mouseReleased() { terminalView.mouseReleased(); resizingResults = false; resizingTerminal = false; resizingBrowser = false; editor.mouseReleased(); }
  public boolean charTyped(char codePoint) { return charTyped(codePoint, 0); }
  /**
   * Short-circuit chain: the prompt swallows characters, storage and the terminal get first pick,
   * and the editor only receives them when a document is shown and editable.
   */
  public boolean charTyped(char codePoint, int modifiers) {
    return pendingClose != null || files != null && files.charTyped(codePoint)
        || terminalView.charTyped(codePoint) || editable() && document() != null
        && editor.charTyped(codePoint, modifiers);
  }
  public boolean keyReleased(int keyCode) { return terminalView.keyReleased(keyCode); }
  public boolean keyPressed(int keyCode) { return keyPressed(keyCode, 0); }
  /**
   * While the prompt is open, Escape cancels it, Enter saves unless a save is already pending,
   * and every other key is swallowed. With control held, S saves and W closes the active tab.
   * Escape also closes an open dropdown first.
   */
  public boolean keyPressed(int keyCode, int modifiers) {
    if (pendingClose != null) {
      if (keyCode == GLFW.GLFW_KEY_ESCAPE) cancelClose();
      else if (keyCode == GLFW.GLFW_KEY_ENTER && !waitingForSave) saveBeforeClose();
      return true;
    }
    if (files != null && files.keyPressed(keyCode)) return true;
    if (document() == null) return false;
    if (terminalView.keyPressed(keyCode)) return true;
    if (CodeEditor.controlDown(modifiers) && keyCode == GLFW.GLFW_KEY_S) { saveCurrent(); return true; }
    if (CodeEditor.controlDown(modifiers) && keyCode == GLFW.GLFW_KEY_W && tabs.active() != null) {
      closeTab(tabs.active().key());
      return true;
    }
    if (dropdown != 0 && keyCode == GLFW.GLFW_KEY_ESCAPE) { dropdown = 0; return true; }
    if (keyCode == GLFW.GLFW_KEY_ESCAPE) return editor.keyPressed(keyCode, modifiers);
    // On a read-only file only control with C or A and the arrow, Home and End keys reach the
    // editor; every other key is consumed without editing.
    if (!editable()) {
      boolean copy = CodeEditor.controlDown(modifiers) && (keyCode == GLFW.GLFW_KEY_C || keyCode == GLFW.GLFW_KEY_A);
      if (!copy && keyCode != GLFW.GLFW_KEY_LEFT && keyCode != GLFW.GLFW_KEY_RIGHT && keyCode != GLFW.GLFW_KEY_UP && keyCode != GLFW.GLFW_KEY_DOWN && keyCode != GLFW.GLFW_KEY_HOME && keyCode != GLFW.GLFW_KEY_END) return true;
    }
    return editor.keyPressed(keyCode, modifiers);
  }

  /**
   * Label width plus 43 pixels of room for padding and markers, clamped to 72..180; a 100-pixel
   * label gives 143.
   */
  private int tabWidth(ScriptEditorTabs.Tab tab) {
    return Math.clamp(font.width((tab.file() ? "" : "Script: ") + tab.name()) + 43, 72, 180);
  }

  /**
   * Every tab adds its width plus a 3-pixel gap.
   */
  private int tabsWidth() {
    return tabs.tabs().stream().mapToInt(tab -> tabWidth(tab) + 3).sum();
  }

  /**
   * When the tabs overflow, 16 pixels are kept on each side for the 14-pixel scroll arrows.
   */
  private Rect tabsViewport() {
    boolean scrolling = tabsWidth() > tabStrip.width();
    return new Rect(tabStrip.x() + (scrolling ? 16 : 0), tabStrip.y(),
        Math.max(1, tabStrip.width() - (scrolling ? 32 : 0)), tabStrip.height());
  }

  /**
   * Positions are offset by tabScroll; an unknown key gives an empty rectangle at the origin.
   */
  private Rect tabBounds(String key) {
    int x = tabsViewport().x() - tabScroll;
    for (ScriptEditorTabs.Tab tab : tabs.tabs()) {
      int width = tabWidth(tab);
      if (tab.key().equals(key)) return new Rect(x, tabStrip.y(), width, tabStrip.height());
      x += width + 3;
    }
    return new Rect(0, 0, 0, 0);
  }

  private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
    Rect viewport = tabsViewport();
    tabScroll = Math.clamp(tabScroll, 0, Math.max(0, tabsWidth() - viewport.width()));
    // Scrolls only as far as needed: if the active tab ends 20 pixels past the viewport's right
    // edge, the scroll grows by 20.
    if (revealTab && tabs.active() != null) {
      Rect active = tabBounds(tabs.active().key());
      if (active.x() < viewport.x()) tabScroll = Math.max(0, tabScroll - viewport.x() + active.x());
      else if (active.right() > viewport.right()) tabScroll += active.right() - viewport.right();
      revealTab = false;
    }
    graphics.enableScissor(viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
    for (ScriptEditorTabs.Tab tab : tabs.tabs()) {
      Rect area = tabBounds(tab.key());
      boolean active = tabs.active() != null && tabs.active().key().equals(tab.key());
      paint(graphics, Surface.BUTTON, area, area.contains(mouseX, mouseY), active);
      // Only file tabs can show the unsaved marker.
      boolean dirty = tab.file() && files.dirty(tab.id());
      String label = (tab.file() ? "" : "Script: ") + tab.name();
      // The label is cut short enough to leave room for the close mark, and also for the marker
      // when it is shown.
      graphics.drawString(font, font.plainSubstrByWidth(label, area.width() - (dirty ? 37 : 26)),
          area.x() + 6, area.y() + 7, appearance.style().text(), false);
      if (dirty) graphics.drawString(font, "*", area.right() - 25, area.y() + 7,
          appearance.style().accent(), false);
      graphics.drawString(font, "x", area.right() - 13, area.y() + 7,
          appearance.style().muted(), false);
      if (active) graphics.fill(area.x(), area.bottom() - 2, area.right(), area.bottom(),
          appearance.style().accent());
    }
    graphics.disableScissor();
    if (tabsWidth() > tabStrip.width()) {
      button(graphics, new Rect(tabStrip.x(), tabStrip.y(), 14, 22), "<", mouseX, mouseY);
      button(graphics, new Rect(tabStrip.right() - 14, tabStrip.y(), 14, 22), ">", mouseX, mouseY);
    }
    if (!viewport.contains(mouseX, mouseY)) return;
    for (ScriptEditorTabs.Tab tab : tabs.tabs()) if (tabBounds(tab.key()).contains(mouseX, mouseY)) {
      graphics.renderTooltip(font, Component.literal(tab.file()
          ? files.locationLabel(tab.id()) : "Script: " + tab.name()), mouseX, mouseY);
      return;
    }
  }

  /**
   * Inside the strip but outside the viewport means an arrow: a left click scrolls 120 pixels that
   * way. On a tab, button 2 or a left click in its last 18 pixels closes it, and a left click
   * elsewhere activates it.
   */
  private boolean clickTabs(double mouseX, double mouseY, int button) {
    Rect viewport = tabsViewport();
    if (!viewport.contains(mouseX, mouseY)) {
      if (button == 0) tabScroll = Math.clamp(tabScroll + (mouseX < viewport.x() ? -120 : 120),
          0, Math.max(0, tabsWidth() - viewport.width()));
      return true;
    }
    for (ScriptEditorTabs.Tab tab : tabs.tabs()) {
      Rect area = tabBounds(tab.key());
      if (!area.contains(mouseX, mouseY)) continue;
      if (button == 2 || button == 0 && mouseX >= area.right() - 18) closeTab(tab.key());
      else if (button == 0) { tabs.activate(tab.key()); activateCurrent(); }
      return true;
    }
    return true;
  }

  /**
   * The ids are copied so later changes to the caller's list cannot alter which files the prompt
   * tracks.
   */
  private void promptClose(List<String> ids, Runnable action) {
    blur(); closingFiles = List.copyOf(ids); pendingClose = action;
    waitingForSave = false; closeError = "";
  }
  private void cancelClose() { pendingClose = null; closingFiles = List.of(); waitingForSave = false; closeError = ""; }
  /**
   * State is cleared before the action runs, so the action sees the prompt already dismissed.
   */
  private void finishClose() {
    Runnable action = pendingClose; cancelClose();
    if (action != null) action.run();
  }
  /**
   * Refuses when any closing file is read only and keeps the prompt open with a message. Otherwise
   * it starts every save and leaves completion to tick.
   */
  private void saveBeforeClose() {
    if (waitingForSave) return;
    if (closingFiles.stream().anyMatch(id -> files.buffers().readOnly(id))) {
      closeError = "A file is read only. Keep the tab open or discard its changes.";
      return;
    }
    closeError = ""; waitingForSave = true; closingFiles.forEach(files::save);
  }
  /**
   * Three equal buttons with 8-pixel margins and gaps: a 380-wide prompt gives 116-pixel buttons
   * at offsets 8, 132 and 256.
   */
  private Rect closeButton(int index) {
    int width = Math.max(1, (closePrompt.width() - 32) / 3);
    return new Rect(closePrompt.x() + 8 + index * (width + 8), closePrompt.bottom() - 30, width, 20);
  }

  /**
   * The prompt's rectangle is computed here while drawing, so clicks test against the one from the
   * last frame. It sits at depth 500 over a dimming layer and names at most three files.
   */
  private void renderClosePrompt(GuiGraphics graphics, int mouseX, int mouseY) {
    int width = Math.min(380, graphics.guiWidth() - 20);
    closePrompt = new Rect((graphics.guiWidth() - width) / 2, (graphics.guiHeight() - 142) / 2, width, 142);
    graphics.pose().pushPose();
    graphics.pose().translate(0.0F, 0.0F, 500.0F);
    graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xa0000000);
    paint(graphics, Surface.DROPDOWN, closePrompt, false, false);
    graphics.drawString(font, "Unsaved file changes", closePrompt.x() + 12,
        closePrompt.y() + 12, appearance.style().text(), false);
    String message = waitingForSave ? "Saving files..."
        : !closeError.isEmpty() ? closeError : "Save changes before closing?\n"
        + closingFiles.stream().map(files::name).limit(3).collect(Collectors.joining(", "));
    graphics.drawWordWrap(font, Component.literal(message), closePrompt.x() + 12,
        closePrompt.y() + 36, width - 24, appearance.style().muted());
    button(graphics, closeButton(0), "Save", mouseX, mouseY);
    button(graphics, closeButton(1), "Discard", mouseX, mouseY);
    button(graphics, closeButton(2), "Cancel", mouseX, mouseY);
    graphics.pose().popPose();
  }

  /**
   * Only left clicks act. Cancel works even while saves are pending; discard drops the changes and
   * then runs the deferred action.
   */
  private boolean clickClosePrompt(double mouseX, double mouseY, int button) {
    if (button != 0) return true;
    if (closeButton(2).contains(mouseX, mouseY)) cancelClose();
    else if (!waitingForSave && closeButton(0).contains(mouseX, mouseY)) saveBeforeClose();
    else if (!waitingForSave && closeButton(1).contains(mouseX, mouseY)) {
      closingFiles.forEach(files::discard);
      finishClose();
    }
    return true;
  }

  /**
   * The scripts section takes the whole height without storage, 25 when collapsed, height - 31
   * when storage is collapsed, and otherwise the preferred or half height clamped to min(110,
   * h/2)..max(110, h - 75). With h 400, a preferred 500 becomes 325.
   */
  private void layoutBrowser() {
    int y = bounds.y(), height = bounds.height();
    int scriptHeight = files == null ? height : scriptsCollapsed ? 25 : filesCollapsed ? height - 31
        : Math.clamp(preferredScriptHeight < 0 ? (long) (height / 2) : preferredScriptHeight,
            Math.min(110, height / 2), Math.max(110, height - 75));
    scriptsHeader = new Rect(bounds.x() + 4, y + 2, Math.max(1, leftWidth - 8), 25);
    browserTop = create == null ? y + 30 : y + 82;
    // The list gets what remains of the section below the header and buttons, and nothing while
    // collapsed.
    scriptArea = new Rect(bounds.x(), browserTop, leftWidth, scriptsCollapsed ? 0 : Math.max(0, scriptHeight - (browserTop - y)));
    // The resize handle sits just below the scripts section, with the storage header right under
    // it.
    browserResize = new Rect(bounds.x() + 4, y + scriptHeight, Math.max(1, leftWidth - 8), 6);
    filesHeader = new Rect(bounds.x() + 4, browserResize.bottom(), Math.max(1, leftWidth - 8), 25);
    if (files != null) {
      // The storage toolbar and tree get zero height while the storage section is collapsed.
      files.toolbarBounds(new Rect(bounds.x() + 8, filesHeader.bottom() + 2,
          Math.max(0, leftWidth - 16), filesCollapsed ? 0 : 20));
      files.bounds(new Rect(bounds.x(), filesHeader.bottom() + 25, leftWidth,
          filesCollapsed ? 0 : Math.max(0, bounds.bottom() - filesHeader.bottom() - 25)));
    }
    // Keeps the list from scrolling past its last row after sizes or the document count change.
    browserScroll = Math.clamp(browserScroll, 0, Math.max(0, documents.size() * 31 - scriptArea.height()));
  }
  /**
   * Right and bottom edges are exclusive, so two adjoining rectangles never both contain the same
   * point.
   */
  public record Rect(int x, int y, int width, int height) {
    public int right() { return x + width; }
    public int bottom() { return y + height; }
    public boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom(); }
  }
}
