/*
 * Draws an inspector bubble for a graph port. The bubble shows a title bar, the port's type and
 * value text, and one of several previews: color, gradient, image, widget, code, a collapsible
 * tree for collection values, or a live terminal/GUI view. The static render entry points build a
 * throwaway Bubble for hover tooltips. Interactive callers keep one Bubble, call render or
 * renderGraph every frame, and route mouse and key events to it. Each draw recomputes the layout
 * and stores hit rectangles in local coordinates; the event handlers map screen points through
 * originX, originY and scale before testing them. Position, size and mode live in an immutable
 * State that is reported through the changed callback when a drag, resize or mode switch ends.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.graph.GraphPortInspection;
import com.solraro.gadgetsandgizmos.lib.graph.GraphPortInspectorPins;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValueOutline;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphViewport;
import com.solraro.gadgetsandgizmos.lib.script.ScriptInput;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPeripheral;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GraphPortInspector {
    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private GraphPortInspector() {
    }

    /**
     * Hover overload that wraps the style in an Appearance titled with the style's text colour and
     * no custom frame, then delegates.
     */
    public static void render(
            GuiGraphics graphics,
            Font font,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            GraphPortInspection port,
            HelpModalStyle style,
            ImagePreview images
    ) {
        render(
                graphics,
                font,
                screenWidth,
                screenHeight,
                mouseX,
                mouseY,
                port,
                new Appearance(style, style.text(), null),
                images
        );
    }

    /**
     * Same hover entry point without a GuiPreview; the live-GUI check then depends only on the
     * port itself.
     */
    public static void render(
            GuiGraphics graphics,
            Font font,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            GraphPortInspection port,
            Appearance appearance,
            ImagePreview images
    ) {
        render(graphics, font, screenWidth, screenHeight, mouseX, mouseY, port, appearance, images, null);
    }

    /**
     * Draws a non-interactive hover bubble beside the cursor. The width is 340 when the port has a
     * live GUI, otherwise 300, and the bubble goes 14px to the right of the cursor unless that
     * would pass screenWidth - 8. Example: mouseX 500, width 300, screenWidth 800 gives 514 + 300
     * = 814 > 792, so x flips to 500 - 300 - 14 = 186. A fresh Bubble is built each call, so
     * nothing persists between frames.
     */
    public static void render(
            GuiGraphics graphics,
            Font font,
            int screenWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            GraphPortInspection port,
            Appearance appearance,
            ImagePreview images,
            GuiPreview preview
    ) {
        Bubble bubble = new Bubble();
        // Must be set before liveGui runs, because a GuiPreview alone makes the GUI live and
        // selects the wider 340 layout.
        bubble.guiPreview(preview);
        int width = bubble.liveGui(port)
                ? 340
                : 300;
        int x = mouseX + 14;
        if (x + width > screenWidth - 8) {
            x = mouseX - width - 14;
        }
        // Starts 12px above the cursor; Bubble.render clamps the final position into the screen
        // margins. The empty occupied list and the no-op close action fit a bubble that never
        // takes input.
        bubble.render(
                graphics,
                font,
                screenWidth,
                screenHeight,
                x,
                mouseY - 12,
                port,
                appearance,
                images,
                false,
                mouseX,
                mouseY,
                List.of(),
                () -> {}
        );
    }

    /**
     * One inspector instance with its own pinned state, scroll offsets and input focus. Each
     * render call rebuilds every hit rectangle, and the mouse and key methods always test the
     * rectangles from the most recent frame, so events arriving before the first draw find nothing
     * to hit.
     */
    public static final class Bubble {
        private final GraphValueOutline outline = new GraphValueOutline();
        /**
         * Null until the first render. It holds the pinned position, mode and any user-chosen
         * width/height, and it is replaced wholesale through translated, resized and withMode.
         */
        private GraphPortInspectorPins.State state;
        /**
         * Screen-space rectangle of the last drawn bubble, scaled by zoom. It is null when hidden
         * or when the bubble lies entirely outside the clip, which makes contains() false.
         */
        private Rect bounds;
        /**
         * Region the bubble may draw into: the screen inset by 8px for render, or the graph canvas
         * for renderGraph.
         */
        private Rect clip;
        /**
         * These hit areas are in unscaled local coordinates relative to the bubble's top-left and
         * are reset at the start of every draw, so a control that is not drawn this frame cannot
         * be clicked.
         */
        private Rect modeButton;
        private Rect closeButton;
        private Rect treeArea;
        private Rect verticalTrack;
        private Rect horizontalTrack;
        /**
         * Screen position of the bubble's top-left corner; localX/localY subtract it and divide by
         * scale to turn pointer positions into local coordinates.
         */
        private double originX;
        private double originY;
        /**
         * 1 for screen rendering, the viewport zoom for graph rendering; drag deltas are divided
         * by it so movement matches graph units.
         */
        private double scale = 1.0D;
        /**
         * Depth and depth scale handed to GuiRenderLayer.pushFlattened; render forces 600 while
         * renderGraph defaults to 180.
         */
        private float layerDepth = 180.0F;
        private float layerScale = 0.001F;
        private GraphViewport viewport;
        /**
         * No-op until renderGraph supplies a listener; receives the state once a drag, resize,
         * follow or mode switch has settled.
         */
        private Consumer<GraphPortInspectorPins.State> changed = state -> {};
        private Runnable closed = () -> {};
        /**
         * Tree row hit boxes, filled only for interactive draws and cleared every frame.
         */
        private final List<Hit> rows = new ArrayList<>();
        /**
         * Value and port from the last layout call; selectionInspection and tree clicks resolve
         * paths against them.
         */
        private GraphValue value;
        private GraphPortInspection port;
        private Rect codeArea;
        private boolean codeEditable;
        /**
         * Scroll position of the read-only code preview: codeLine is a line index, while
         * codeHorizontal is a pixel offset.
         */
        private int codeLine;
        private int codeHorizontal;
        /**
         * Created lazily the first time an editable code preview is drawn, then reused so cursor
         * and selection survive between frames.
         */
        private CodeEditor codeEditor;
        private java.util.function.Consumer<String> codeChanged;
        private List<String> completions = List.of();
        private List<ScriptPeripheral> peripherals = List.of();
        private boolean editing;
        /**
         * Receiver for terminal/GUI events; without it GUI mode never takes focus or forwards
         * input.
         */
        private java.util.function.Consumer<ScriptInput> terminalInput;
        private boolean terminalFocused;
        private Rect terminalArea;
        private ScriptTerminal terminal;
        private GuiPreview guiPreview;
        /**
         * Mouse button currently held down inside the terminal, or -1 when none; drag and release
         * events are only sent while it is set.
         */
        private int terminalButton = -1;
        /**
         * Keys forwarded as "key" with no matching key_up yet. blur sends key_up for each, so the
         * script is not left with keys it thinks are still held.
         */
        private final Set<Integer> terminalKeys = new HashSet<>();
        /**
         * Last terminal coordinates sent, reused for the release event because mouseReleased
         * receives no position.
         */
        private double terminalX;
        private double terminalY;
        /**
         * Tree scroll offsets in pixels, clamped against contentHeight/contentWidth computed
         * during drawTree.
         */
        private int scrollY;
        private int scrollX;
        private int contentHeight;
        private int contentWidth;
        /**
         * Scrollable text region, present only when there is neither a tree nor a preview;
         * textScroll is clamped to textHeight minus its height.
         */
        private Rect textArea;
        private int textScroll;
        private int textHeight;
        /**
         * Set when a press lands inside the bubble; mouseDragged ignores drags without it, and
         * mouseReleased returns it to say whether the press was handled here.
         */
        private boolean pressed;
        private boolean dragging;
        /**
         * True when the state changed through a drag, resize or follow but has not yet been
         * reported through changed.
         */
        private boolean moved;
        private boolean draggingVertical;
        private boolean draggingHorizontal;
        /**
         * Screen pointer position used for drag deltas: updated on every title-bar drag step, but
         * fixed at the press point while resizing.
         */
        private double prevX;
        private double prevY;
        private boolean resizing;
        /**
         * Unscaled size of the last draw, used as the starting size when a resize begins.
         */
        private int drawnWidth;
        private int drawnHeight;
        private int resizeWidth;
        private int resizeHeight;
        /**
         * 12x12 local square at the bottom-right corner; it exists only for interactive bubbles.
         */
        private Rect resizeHandle;
        /**
         * NaN means no anchor has been recorded yet, so the first follow call only stores the
         * position and does not translate.
         */
        private double anchorX = Double.NaN;
        private double anchorY;

        public Rect bounds() {
            return bounds;
        }

        public GraphPortInspectorPins.State state() {
            return state;
        }

        /**
         * Keeps a pinned bubble attached to a moving anchor by shifting the state by the anchor's
         * delta. Example: the anchor moves from (100,50) to (110,45), so the state is translated
         * by (10,-5). The change is reported only after movement stops and no press is active,
         * which avoids calling changed every frame during motion.
         */
        public void follow(double x, double y, boolean moving) {
            if (state != null && Double.isFinite(anchorX)
                    && (x != anchorX || y != anchorY)) {
                state = state.translated(x - anchorX, y - anchorY);
                moved = true;
            }
            anchorX = x;
            anchorY = y;
            if (moved && !moving && !pressed) {
                changed.accept(state);
                moved = false;
            }
        }

        /**
         * With a non-null listener, code previews become an editable CodeEditor at a fixed 216px
         * height; every edit is passed to the listener as the full source text.
         */
        public void codeEditing(java.util.function.Consumer<String> changed, List<String> completions) {
            codeChanged = changed;
            this.completions = completions;
        }

        /**
         * Stored as an immutable copy and pushed to the code editor on each draw.
         */
        public void peripherals(List<ScriptPeripheral> vals) {
            peripherals = List.copyOf(vals);
        }

        public void guiPreview(GuiPreview preview) {
            guiPreview = preview;
        }

        /**
         * GUI mode is offered for code ports, for ports carrying a gui value, or whenever a
         * GuiPreview is installed; the mode button relies on this to decide whether GUI is part of
         * its cycle.
         */
        private boolean hasGui(GraphPortInspection port) {
            return port.preview() == GraphPortInspection.Preview.CODE
                || port.gui() != null
                || guiPreview != null;
        }

        /**
         * Stricter than hasGui: a code port only counts when its gui value converts to a
         * ScriptTerminal. The result picks the hover width and the default mode for
         * non-interactive bubbles.
         */
        private boolean liveGui(GraphPortInspection port) {
            return guiPreview != null || port.gui() != null && (
                    port.preview() != GraphPortInspection.Preview.CODE
                    || ScriptTerminal.fromValue(port.gui()) != null
            );
        }

        /**
         * GUI content is drawn only when the state asks for GUI mode and the port can still
         * provide one; otherwise the bubble falls back to the advanced layout.
         */
        private boolean showingGui(GraphPortInspection port) {
            return state != null && state.mode() == GraphPortInspectorPins.Mode.GUI && hasGui(port);
        }

        public void terminalInput(java.util.function.Consumer<ScriptInput> input) {
            terminalInput = input;
        }

        /**
         * Releases every held key and mouse button to the script, then drops focus from both the
         * terminal and the code editor. Called on outside clicks, Escape, mode switches, the start
         * of a resize and hide.
         */
        public void blur() {
            if (terminalInput != null) {
                for (int key : terminalKeys) {
                    terminalInput.accept(new ScriptInput("key_up", 0, 0, key));
                }
            }
            if (terminalInput != null && terminalButton >= 0) {
                terminalInput.accept(new ScriptInput("release", terminalX, terminalY, terminalButton));
            }
            terminalButton = -1;
            terminalKeys.clear();
            editing = false;
            terminalFocused = false;
            if (codeEditor != null) {
                codeEditor.focused(false);
            }
        }

        public boolean editing() {
            return editing;
        }

        public boolean terminalFocused() {
            return terminalFocused;
        }

        public boolean keyPressed(int key) {
            return keyPressed(key, 0);
        }

        /**
         * Terminal focus wins: every key is consumed, codes outside 0..512 are dropped silently,
         * and Escape unfocuses. Ctrl+V sends the clipboard as one paste event capped at 16384
         * characters, and other keys are tracked and sent as "key". In the editor, Escape blurs
         * and everything else is forwarded and consumed. Returning false lets the screen handle
         * the key.
         */
        public boolean keyPressed(int key, int modifiers) {
            if (terminalFocused && terminalInput != null) {
                if (key < 0 || key > 512) {
                    return true;
                }
                if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                    blur();
                    return true;
                }
                if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_V && Screen.hasControlDown()) {
                    String text = Minecraft.getInstance().keyboardHandler.getClipboard();
                    // Paste is not recorded in terminalKeys, so releasing V afterwards sends no
                    // key_up.
                    terminalInput.accept(new ScriptInput("paste", 0, 0, 0, text.substring(0, Math.min(16384, text.length()))));
                } else {
                    terminalKeys.add(key);
                    terminalInput.accept(new ScriptInput("key", 0, 0, key));
                }
                return true;
            }
            if (editing && codeEditor != null) {
                if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                    blur();
                    return true;
                }
                codeEditor.keyPressed(key, modifiers);
                return true;
            }
            return false;
        }

        public boolean charTyped(char ch) {
            return charTyped(ch, 0);
        }

        /**
         * The terminal receives only characters 32..255, but swallows every character while
         * focused; the editor reports for itself whether it used the character.
         */
        public boolean charTyped(char ch, int modifiers) {
            if (terminalFocused && terminalInput != null) {
                if (ch >= 32 && ch <= 255) {
                    terminalInput.accept(new ScriptInput("char", 0, 0, ch));
                }
                return true;
            }
            return editing && codeEditor != null && codeEditor.charTyped(ch, modifiers);
        }

        /**
         * Only keys whose press was forwarded produce key_up, so releases for Escape, pastes or
         * keys pressed before focus are swallowed without an event.
         */
        public boolean keyReleased(int key) {
            if (terminalFocused && terminalInput != null) {
                if (terminalKeys.remove(key)) {
                    terminalInput.accept(new ScriptInput("key_up", 0, 0, key));
                }
                return true;
            }
            return false;
        }

        /**
         * Key path of the tree row currently selected in the outline.
         */
        public List<String> path() {
            return outline.selected();
        }

        /**
         * Requires both rectangles, so the part of a bubble that hangs outside the canvas clip
         * does not catch clicks.
         */
        public boolean contains(double x, double y) {
            return bounds != null && clip != null && bounds.contains(x, y) && clip.contains(x, y);
        }

        /**
         * Flushes a pending move through changed, then clears bounds and drag flags. The state
         * itself is kept, so the next render restores the same position, mode and size.
         */
        public void hide() {
            blur();
            if (moved && state != null) {
                changed.accept(state);
            }
            bounds = null;
            pressed = false;
            dragging = false;
            moved = false;
            draggingVertical = false;
            draggingHorizontal = false;
            resizing = false;
        }

        /**
         * Screen-space render. Non-interactive calls always start from a fresh state at the
         * anchor, in GUI mode if liveGui and otherwise ADVANCED; interactive calls keep their
         * state after the first frame. The position is clamped inside the clip, pinned to its left
         * or top edge when the bubble is larger than it. Example: screenWidth 800 gives a clip
         * from 8 to 792, so width 300 at anchorX 600 clamps to x 492.
         */
        public void render(
                GuiGraphics graphics,
                Font font,
                int screenWidth,
                int screenHeight,
                int anchorX,
                int anchorY,
                GraphPortInspection port,
                Appearance appearance,
                ImagePreview images,
                boolean interactive,
                int mouseX,
                int mouseY,
                List<Rect> occupied,
                Runnable closed
        ) {
            // Clears any graph viewport and zoom left by an earlier renderGraph, so local
            // coordinates equal screen offsets.
            viewport = null;
            scale = 1.0D;
            layerDepth = 600.0F;
            layerScale = 0.001F;
            // 8px margin on each side; Math.max keeps the size non-negative on tiny screens.
            clip = new Rect(8, 8, Math.max(0, screenWidth - 16), Math.max(0, screenHeight - 16));
            this.closed = Objects.requireNonNull(closed);
            if (!interactive || state == null) {
                state = new GraphPortInspectorPins.State(
                        anchorX,
                        anchorY,
                        !interactive && liveGui(port) ? GraphPortInspectorPins.Mode.GUI : GraphPortInspectorPins.Mode.ADVANCED
                );
            }
            int width = width(font, port, appearance, interactive);
            // Height is limited by the screen less the margins, but never below 80 even on very
            // short screens.
            Layout layout = layout(font, port, interactive, width, Math.max(80, screenHeight - 16));
            originX = Math.clamp(interactive ? state.x() : anchorX, clip.x(), Math.max(clip.x(), clip.right() - width));
            originY = Math.clamp(interactive ? state.y() : anchorY, clip.y(), Math.max(clip.y(), clip.bottom() - layout.height()));
            draw(graphics, font, port, appearance, images, interactive, mouseX, mouseY, width, layout);
        }

        /**
         * Graph-canvas overload that uses the default layer depth of 180 and depth scale of 0.001.
         */
        public void renderGraph(
                GuiGraphics graphics,
                Font font,
                Rect canvas,
                GraphViewport viewport,
                GraphPortInspectorPins.State initial,
                GraphPortInspection port,
                Appearance appearance,
                ImagePreview images,
                int mouseX,
                int mouseY,
                java.util.function.Consumer<GraphPortInspectorPins.State> changed,
                Runnable closed
        ) {
            renderGraph(
                    graphics,
                    font,
                    canvas,
                    viewport,
                    initial,
                    port,
                    appearance,
                    images,
                    mouseX,
                    mouseY,
                    changed,
                    closed,
                    180.0F,
                    0.001F
            );
        }

        /**
         * Draws a pinned bubble inside a zoomable graph canvas. State coordinates are graph
         * coordinates converted through the viewport, and scale follows the zoom, so the bubble
         * grows and moves with the graph. The initial state is used only when none exists yet, and
         * the layout height limit is a fixed 420.
         */
        public void renderGraph(
                GuiGraphics graphics,
                Font font,
                Rect canvas,
                GraphViewport viewport,
                GraphPortInspectorPins.State initial,
                GraphPortInspection port,
                Appearance appearance,
                ImagePreview images,
                int mouseX,
                int mouseY,
                java.util.function.Consumer<GraphPortInspectorPins.State> changed,
                Runnable closed,
                float depth,
                float depthScale
        ) {
            layerDepth = depth;
            layerScale = depthScale;
            this.viewport = Objects.requireNonNull(viewport);
            clip = Objects.requireNonNull(canvas);
            this.changed = Objects.requireNonNull(changed);
            this.closed = Objects.requireNonNull(closed);
            if (state == null) {
                state = Objects.requireNonNull(initial);
            }
            scale = viewport.zoom();
            originX = viewport.screenX(state.x());
            originY = viewport.screenY(state.y());
            int width = width(font, port, appearance, true);
            draw(graphics, font, port, appearance, images, true, mouseX, mouseY, width, layout(font, port, true, width, 420));
        }

        /**
         * Picks the width in priority order: a user-resized width from the state, 340 for GUI
         * content, a fitted width for simple mode, otherwise 300. Simple example: compact text
         * 100px wide and title 80px gives max(118, 80 + 92) = 172, which is inside 144..230.
         */
        private int width(Font font, GraphPortInspection port, Appearance appearance, boolean interactive) {
            if (interactive && state != null && state.width() > 0) {
                return state.width();
            }
            if (showingGui(port)) {
                return 340;
            }
            if (interactive && state != null && state.mode() == GraphPortInspectorPins.Mode.SIMPLE) {
                return Math.clamp(
                        Math.max(font.width(GraphPortInspector.compact(port)) + 18, Math.min(110, font.width(appearance.title())) + 92),
                        144,
                        230
                );
            }
            return 300;
        }

        /**
         * Also records the port and its value on the bubble and refreshes the outline's value, so
         * selection and tree clicks work against the current port. Simple mode is 38px tall and
         * GUI mode 222px unless resized. Otherwise it collects text lines: the label (at most two
         * lines), the type, the value summary when the value is not a collection or code, and a
         * preview label for a selected subvalue.
         */
        private Layout layout(Font font, GraphPortInspection port, boolean interactive, int width, int maximumHeight) {
            this.port = port;
            value = port.value();
            outline.selectedValue(value);
            boolean simple = interactive && state.mode() == GraphPortInspectorPins.Mode.SIMPLE;
            int requestedHeight = interactive ? state.height() : 0;
            if (simple) {
                return new Layout(
                        List.of(),
                        port,
                        0,
                        null,
                        0,
                        requestedHeight > 0 ? requestedHeight : 38,
                        true
                );
            }
            if (showingGui(port)) {
                return new Layout(
                        List.of(),
                        port,
                        0,
                        null,
                        0,
                        requestedHeight > 0 ? requestedHeight : 222,
                        false
                );
            }
            List<FormattedCharSequence> lines = new ArrayList<>();
            List<FormattedCharSequence> label = font.split(
                    Component.literal((port.output() ? "Output: " : "Input: ") + port.label()),
                    width - 20
            );
            // Long port labels are cut to two wrapped lines.
            lines.addAll(label.subList(0, Math.min(2, label.size())));
            lines.add(Component.literal("Type: " + GraphPortInspector.typeLabel(port.resolvedType())).getVisualOrderText());
            if (!GraphValueOutline.isCollection(value) && port.preview() != GraphPortInspection.Preview.CODE) {
                List<FormattedCharSequence> summary = font.split(
                        Component.literal("Value: " + port.summary()),
                        width - 20
                );
                // Hover bubbles show at most three summary lines, while interactive ones keep
                // effectively all lines and rely on the scrollable text area.
                lines.addAll(summary.subList(0, Math.min(interactive ? 4096 : 3, summary.size())));
            }
            GraphPortInspection previewPort = port;
            // When the selected tree entry has its own preview, that entry's preview replaces the
            // port's preview and a "Preview:" path line is added.
            if (!outline.selected().isEmpty()) {
                GraphPortInspection selected = selectionInspection(outline.selected(), outline.selectedValue(value));
                if (selected.preview() != GraphPortInspection.Preview.NONE) {
                    previewPort = selected;
                    List<FormattedCharSequence> selectedLabel = font.split(
                            Component.literal("Preview: " + String.join(" / ", outline.selected())),
                            width - 20
                    );
                    lines.addAll(selectedLabel.subList(0, Math.min(2, selectedLabel.size())));
                }
            }
            // Read-only code height follows its line count. Example: lineHeight 9 and 5 lines
            // gives 5 * 12 + 8 = 68, and the result is clamped to 40..216. An editable editor
            // always gets 216.
            int previewHeight = switch (previewPort.preview()) {
                case COLOR, GRADIENT -> 28;
                case IMAGE -> 90;
                case WIDGET -> 120;
                case CODE -> interactive && codeChanged != null && previewPort == port
                    ? 216
                    : Math.min(216, Math.max(40, previewPort.value().asString().split("\n", -1).length * (font.lineHeight + 3) + 8));
                default -> 0;
            };
            // Tree rows are capped at 2048; the snapshot reports when it truncated.
            GraphValueOutline.Snapshot snapshot = GraphValueOutline.isCollection(value)
                    ? outline.snapshot(value, 2048)
                    : null;
            // 42px covers the title bar and padding; each text line takes lineHeight + 3, and a
            // preview adds its height plus a 6px gap.
            int base = 42 + lines.size() * (font.lineHeight + 3) + (previewHeight == 0 ? 0 : previewHeight + 6);
            // A user-resized height is absorbed by the preview, after keeping room for the fixed
            // parts and 53px for a tree if there is one. Example: four lines at lineHeight 9, a
            // 90px image and requested 300 give base 186, and the preview becomes 300 - 96 = 204.
            if (requestedHeight > 0 && previewHeight > 0) {
                previewHeight = Math.max(16, requestedHeight - (base - previewHeight) - (snapshot == null ? 0 : 53));
                base = 42 + lines.size() * (font.lineHeight + 3) + previewHeight + 6;
            }
            // The automatic tree height is at most 216px (12 rows) or the rows' own height, must
            // leave 20px within the maximum height, and is never below 18.
            int treeHeight = snapshot == null ? 0 : Math.min(
                    Math.max(18, maximumHeight - base - 20),
                    Math.min(216, snapshot.rows().size() * 18)
            );
            // A resized bubble gives the tree whatever remains after the base and the 17px footer.
            if (requestedHeight > 0 && snapshot != null) {
                treeHeight = Math.max(18, requestedHeight - base - 17);
            }
            // 17px below the tree holds the horizontal scrollbar and the truncation note.
            int height = base + treeHeight + (snapshot == null ? 0 : 17);
            // Plain text in an interactive bubble is capped at the maximum height so long text
            // scrolls; every other layout only grows to at least the requested height.
            if (snapshot == null && previewHeight == 0 && interactive) {
                height = requestedHeight > 0 ? requestedHeight : Math.min(maximumHeight, height);
            } else {
                height = Math.max(height, requestedHeight);
            }
            return new Layout(List.copyOf(lines), previewPort, previewHeight, snapshot, treeHeight, height, false);
        }

        /**
         * Stores the screen bounds, resets every hit rectangle, and returns with bounds null if
         * the bubble is entirely outside the clip. All drawing happens in local coordinates under
         * a translate and scale pose, and the finally block draws the resize grip and pops the
         * pose even on the early returns.
         */
        private void draw(
                GuiGraphics graphics,
                Font font,
                GraphPortInspection port,
                Appearance appearance,
                ImagePreview images,
                boolean interactive,
                int mouseX,
                int mouseY,
                int width,
                Layout layout
        ) {
            drawnWidth = width;
            drawnHeight = layout.height();
            bounds = new Rect(
                    (int) Math.floor(originX),
                    (int) Math.floor(originY),
                    (int) Math.ceil(width * scale),
                    (int) Math.ceil(layout.height() * scale)
            );
            codeArea = null;
            codeEditable = false;
            terminalArea = null;
            textArea = null;
            // Exists only for interactive bubbles, so hover tooltips show no grip and cannot be
            // resized.
            resizeHandle = interactive ? new Rect(width - 12, layout.height() - 12, 12, 12) : null;
            rows.clear();
            treeArea = null;
            modeButton = null;
            closeButton = null;
            verticalTrack = null;
            horizontalTrack = null;
            if (!bounds.intersects(clip)) {
                bounds = null;
                return;
            }
            // Pointer in local coordinates, used for hover highlights on buttons and tree rows.
            double localX = localX(mouseX);
            double localY = localY(mouseY);
            HelpModalStyle style = appearance.style();
            // Both the flattened layer and the scissor are closed by try-with-resources, so every
            // return path restores the render state.
            try (
                    GuiRenderLayer layer = GuiRenderLayer.pushFlattened(graphics, layerDepth, layerScale);
                    GuiPoseScissor canvasClip = GuiPoseScissor.push(graphics, clip.x(), clip.y(), clip.right(), clip.bottom())
            ) {
                graphics.pose().pushPose();
                try {
                    graphics.pose().translate(originX, originY, 0.0D);
                    graphics.pose().scale((float) scale, (float) scale, 1.0F);
                    // mouseClicked uses the same 18/24 split to decide whether a press starts a
                    // title-bar drag.
                    int titleHeight = layout.simple() ? 18 : 24;
                    if (appearance.frame() != null) {
                        appearance.frame().draw(graphics, 0, 0, width, layout.height(), titleHeight);
                    } else {
                        graphics.fill(0, 0, width, layout.height(), style.background());
                        graphics.renderOutline(0, 0, width, layout.height(), style.border());
                        graphics.fill(1, 1, width - 1, titleHeight, style.panel());
                    }
                    int titleRight = width - 8;
                    if (interactive) {
                        // The close button sits at the right edge and the mode button is sized to
                        // its label just left of it; the title is fitted into the space before
                        // them.
                        closeButton = new Rect(width - 19, 3, 14, titleHeight - 6);
                        // Shows "GUI" only when GUI mode is both requested and available, matching
                        // what is actually drawn below.
                        String mode = layout.simple()
                                ? "Simple"
                                : state.mode() == GraphPortInspectorPins.Mode.GUI && hasGui(port)
                                        ? "GUI"
                                        : "Advanced";
                        modeButton = new Rect(width - 25 - font.width(mode) - 8, 3, font.width(mode) + 8, titleHeight - 6);
                        GraphPortInspector.button(graphics, font, modeButton, mode, appearance, localX, localY);
                        GraphPortInspector.button(graphics, font, closeButton, "x", appearance, localX, localY);
                        titleRight = modeButton.x() - 5;
                    }
                    GuiControlPreviews.drawFittedText(
                            graphics,
                            font,
                            appearance.title(),
                            21,
                            3,
                            Math.max(1, titleRight - 21),
                            titleHeight - 6,
                            1.0F,
                            appearance.titleColor(),
                            false
                    );
                    // Simple mode draws one line of compact text and stops; the finally block
                    // still adds the grip.
                    if (layout.simple()) {
                        graphics.drawString(
                                font,
                                font.plainSubstrByWidth(GraphPortInspector.compact(port), width - 16),
                                8,
                                24,
                                style.text(),
                                false
                        );
                        return;
                    }
                    // GUI content: a ScriptTerminal converted from the gui value, otherwise the
                    // installed GuiPreview, otherwise a hint message. terminalArea is set either
                    // way so clicks can map into it.
                    if (showingGui(port)) {
                        terminal = ScriptTerminal.fromValue(port.gui());
                        terminalArea = new Rect(10, 32, width - 20, Math.max(1, layout.height() - 42));
                        if (terminal != null) {
                            com.solraro.gadgetsandgizmos.lib.client.ui.TerminalPreview.render(
                                    graphics,
                                    terminal,
                                    terminalArea.x(),
                                    terminalArea.y(),
                                    terminalArea.width(),
                                    terminalArea.height()
                            );
                            return;
                        }
                        if (guiPreview != null) {
                            guiPreview.draw(graphics, font, terminalArea);
                            return;
                        }
                        graphics.drawWordWrap(
                                font,
                                Component.literal("Terminal unavailible, use \"terminal.attach()\" to enable it"),
                                10,
                                72,
                                width - 20,
                                style.muted()
                        );
                        return;
                    }
                    int top = 30;
                    if (layout.previewHeight() > 0) {
                        if (layout.previewPort().preview() == GraphPortInspection.Preview.CODE) {
                            codeArea = new Rect(10, top, width - 20, layout.previewHeight());
                            codeEditable = interactive && codeChanged != null && layout.previewPort() == port;
                            if (codeEditable) {
                                // Created once and left unfocused; its callback reads codeChanged
                                // at call time, so a later codeEditing call takes effect without
                                // rebuilding.
                                if (codeEditor == null) {
                                    codeEditor = new CodeEditor(font, source -> codeChanged.accept(source));
                                    codeEditor.focused(false);
                                }
                                // The source is pushed from the current value every frame, so the
                                // editor always reflects the port's latest value.
                                codeEditor.source(value.asString());
                                codeEditor.appearance(style);
                                codeEditor.completions(completions);
                                codeEditor.peripherals(peripherals);
                                codeEditor.bounds(codeArea.x(), codeArea.y(), codeArea.width(), codeArea.height());
                                codeEditor.render(graphics);
                            } else {
                                // Keeps the read-only preview from scrolling past its last page.
                                // Example: previewHeight 216 and lineHeight 9 show 208 / 12 = 17
                                // lines, so 30 lines allow codeLine 0..13.
                                codeLine = Math.clamp(
                                        codeLine,
                                        0,
                                        Math.max(
                                                0,
                                                layout.previewPort().value().asString().split("\n", -1).length
                                                        - (layout.previewHeight() - 8) / (font.lineHeight + 3)
                                        )
                                );
                                CodePreview.render(
                                        graphics,
                                        font,
                                        layout.previewPort().value().asString(),
                                        10,
                                        top,
                                        width - 20,
                                        layout.previewHeight(),
                                        codeLine,
                                        codeHorizontal,
                                        style
                                );
                            }
                        } else {
                            GraphPortInspector.drawPreview(
                                    graphics,
                                    font,
                                    layout.previewPort(),
                                    images,
                                    10,
                                    top,
                                    width - 20,
                                    layout.previewHeight(),
                                    style
                            );
                        }
                        top += layout.previewHeight() + 6;
                    }
                    // Only a bubble with neither tree nor preview gets a clipped, scrollable text
                    // area; otherwise lines are drawn straight down and space was reserved for
                    // them in the layout.
                    if (layout.outline() == null && layout.previewHeight() == 0) {
                        textArea = new Rect(10, top, width - 20, Math.max(1, layout.height() - top - 12));
                        textHeight = layout.lines().size() * (font.lineHeight + 3);
                        // Re-clamped each frame because the text or the area height may have
                        // changed since the last scroll.
                        textScroll = Math.clamp(textScroll, 0, Math.max(0, textHeight - textArea.height()));
                        try (GuiPoseScissor textClip = GuiPoseScissor.push(
                                graphics,
                                textArea.x(),
                                textArea.y(),
                                textArea.right(),
                                textArea.bottom()
                        )) {
                            int lineY = top - textScroll;
                            for (FormattedCharSequence line : layout.lines()) {
                                // Lines wholly above or below the text area are skipped rather
                                // than drawn under the scissor.
                                if (lineY + font.lineHeight >= textArea.y() && lineY < textArea.bottom()) {
                                    graphics.drawString(font, line, 10, lineY, style.text(), false);
                                }
                                lineY += font.lineHeight + 3;
                            }
                        }
                    } else {
                        for (FormattedCharSequence line : layout.lines()) {
                            graphics.drawString(font, line, 10, top, style.text(), false);
                            top += font.lineHeight + 3;
                        }
                    }
                    if (layout.outline() != null) {
                        drawTree(graphics, font, appearance, layout, width, top + 3, localX, localY, interactive);
                    }
                } finally {
                    // Diagonal grip in the bottom-right corner marking the resize handle
                    if (resizeHandle != null) {
                        // Three diagonal dot lines of 3, 6 and 9 pixels, stepping outward from the
                        // corner.
                        for (int idx = 0; idx < 3; idx++) {
                            for (int step = 0; step <= 2 + idx * 3; step++) {
                                int x = width - 3 - step;
                                int y = layout.height() - 3 - (2 + idx * 3 - step);
                                graphics.fill(x, y, x + 1, y + 1, appearance.style().muted());
                            }
                        }
                    }
                    graphics.pose().popPose();
                }
            }
        }

        /**
         * Lays out the collection tree in 18px rows. The area is narrowed by 23px so the vertical
         * track fits at width - 12, and the content width is the widest row measured as 14px per
         * depth, 32px of chrome and the text. Rows are drawn from the first visible index until
         * one passes the bottom, with hover/selection highlights, indent guides and a triangle or
         * dot. Hit boxes span the full tree width regardless of horizontal scroll.
         */
        private void drawTree(
                GuiGraphics graphics,
                Font font,
                Appearance appearance,
                Layout layout,
                int width,
                int top,
                double mouseX,
                double mouseY,
                boolean interactive
        ) {
            HelpModalStyle style = appearance.style();
            treeArea = new Rect(8, top, width - 23, layout.treeHeight());
            // Every row's width is measured, not just the visible ones, so horizontal scroll stays
            // stable while scrolling vertically.
            contentHeight = layout.outline().rows().size() * 18;
            contentWidth = treeArea.width();
            for (GraphValueOutline.Row row : layout.outline().rows()) {
                int textWidth = row.collection()
                        ? font.width(Component.literal(rowText(row)).withStyle(ChatFormatting.BOLD))
                        : font.width(Component.literal(row.key() + ": ").withStyle(ChatFormatting.BOLD))
                                + font.width(rowInspection(row).summary());
                contentWidth = Math.max(contentWidth, row.depth() * 14 + 32 + textWidth);
            }
            scrollY = Math.clamp(scrollY, 0, Math.max(0, contentHeight - treeArea.height()));
            scrollX = Math.clamp(scrollX, 0, Math.max(0, contentWidth - treeArea.width()));
            try (GuiPoseScissor treeClip = GuiPoseScissor.push(
                    graphics,
                    treeArea.x(),
                    treeArea.y(),
                    treeArea.right(),
                    treeArea.bottom()
            )) {
                // Example: scrollY 40 starts at row 2, drawn at top + 36 - 40, so its top 4px are
                // clipped by the scissor.
                for (int idx = Math.max(0, scrollY / 18); idx < layout.outline().rows().size(); idx++) {
                    int y = top + idx * 18 - scrollY;
                    if (y >= treeArea.bottom()) {
                        break;
                    }
                    GraphValueOutline.Row row = layout.outline().rows().get(idx);
                    int x = treeArea.x() + row.depth() * 14 - scrollX;
                    Rect hit = new Rect(treeArea.x(), y, treeArea.width(), 18);
                    // The selected row keeps its highlight even when it is not hovered; hover
                    // highlighting applies only to interactive bubbles.
                    if (row.path().equals(outline.selected()) || interactive && hit.contains(mouseX, mouseY)) {
                        graphics.fill(hit.x(), hit.y(), hit.right(), hit.bottom(), style.panel());
                    }
                    // One vertical guide per ancestor level at 14px spacing, offset 5px and
                    // shifted with horizontal scroll.
                    for (int depth = 0; depth < row.depth(); depth++) {
                        graphics.vLine(treeArea.x() + depth * 14 + 5 - scrollX, y - 1, y + 18, style.border());
                    }
                    if (row.depth() > 0) {
                        graphics.hLine(x - 9, x + 1, y + 8, style.border());
                    }
                    if (row.collection()) {
                        GraphPortInspector.triangle(graphics, x + 2, y + 5, row.expanded(), style.accent());
                    } else {
                        graphics.fill(x + 4, y + 7, x + 7, y + 10, style.muted());
                    }
                    int textX = x + 15;
                    if (row.collection()) {
                        // The root collection (empty key and empty path) shows just its
                        // ARRAY/OBJECT label with no "key: " prefix.
                        String name = (row.key().isEmpty() && row.path().isEmpty() ? "" : row.key() + ": ")
                                + GraphPortInspector.collectionLabel(row.value());
                        graphics.fill(textX - 2, y + 2, textX + font.width(name) + 4, y + 15, style.panel());
                        graphics.drawString(
                                font,
                                Component.literal(name).withStyle(ChatFormatting.BOLD),
                                textX,
                                y + 4,
                                style.text(),
                                false
                        );
                    } else {
                        String key = row.key() + ": ";
                        graphics.drawString(font, Component.literal(key).withStyle(ChatFormatting.BOLD), textX, y + 4, style.text(), false);
                        int valueX = textX + font.width(Component.literal(key).withStyle(ChatFormatting.BOLD));
                        GraphPortInspection inspection = rowInspection(row);
                        String text = inspection.summary();
                        // Color values get a 10px swatch and are printed as 8-digit ARGB hex
                        // instead of the summary.
                        if (inspection.preview() == GraphPortInspection.Preview.COLOR) {
                            graphics.fill(valueX, y + 4, valueX + 10, y + 14, GraphPortInspection.color(row.value()));
                            valueX += 14;
                            text = String.format(Locale.ROOT, "#%08X", GraphPortInspection.color(row.value()));
                        }
                        graphics.drawString(font, text, valueX, y + 4, GraphPortInspector.scalarColor(row.value(), style), false);
                    }
                    if (interactive) {
                        rows.add(new Hit(hit, row.path(), row.collection()));
                    }
                }
            }
            // The vertical track is always drawn, filled empty when nothing overflows; the
            // horizontal bar appears only when rows are wider than the area.
            verticalTrack = new Rect(width - 12, top, 4, layout.treeHeight());
            horizontalTrack = new Rect(8, treeArea.bottom() + 3, width - 23, 4);
            GraphPortInspector.scrollbar(graphics, verticalTrack, scrollY, contentHeight, treeArea.height(), false, style);
            if (contentWidth > treeArea.width()) {
                GraphPortInspector.scrollbar(graphics, horizontalTrack, scrollX, contentWidth, treeArea.width(), true, style);
            }
            // Drawn in the footer below the horizontal track when the snapshot hit its 2048-row
            // limit.
            if (layout.outline().truncated()) {
                graphics.drawString(font, "Tree preview limited to 2048 rows", 10, treeArea.bottom() + 7, style.muted(), false);
            }
        }

        private GraphPortInspection rowInspection(GraphValueOutline.Row row) {
            return selectionInspection(row.path(), row.value());
        }

        /**
         * Builds an inspection for a nested value, labelled with its last path key or the port
         * label when the path is empty. Its type becomes color when the value is one or sits
         * directly inside a gradient, either as a top-level entry of a gradient port or under a
         * parent that resolves to a gradient, so gradient stops preview as swatches.
         */
        private GraphPortInspection selectionInspection(List<String> path, GraphValue val) {
            boolean color = "color".equals(val.type());
            if (!path.isEmpty()) {
                List<String> parentPath = path.subList(0, path.size() - 1);
                GraphValue parent = GraphValueOutline.resolve(value, parentPath);
                // Entries directly inside a gradient are shown as colors
                color |= parentPath.isEmpty() && port.preview() == GraphPortInspection.Preview.GRADIENT
                        || parent != null && GraphPortInspection.preview(parent.type(), parent) == GraphPortInspection.Preview.GRADIENT;
            }
            return new GraphPortInspection(
                    path.isEmpty() ? port.label() : path.getLast(),
                    color ? "color" : val.type(),
                    port.output(),
                    val,
                    null
            );
        }

        /**
         * Used only to measure row width for horizontal scrolling; it mirrors the text that
         * drawTree prints.
         */
        private String rowText(GraphValueOutline.Row row) {
            return row.collection()
                    ? row.key() + ": " + GraphPortInspector.collectionLabel(row.value())
                    : row.key() + ": " + rowInspection(row).summary();
        }

        /**
         * Checks targets in order: outside (blur, return false), resize handle, GUI terminal area,
         * non-left buttons, close, mode, code editor, tree rows, scrollbar tracks, title bar. Any
         * press inside returns true, so clicks never fall through to what lies beneath.
         */
        public boolean mouseClicked(double x, double y, int button) {
            if (!contains(x, y)) {
                blur();
                return false;
            }
            pressed = true;
            if (button == 0 && resizeHandle != null && resizeHandle.contains(localX(x), localY(y))) {
                blur();
                resizing = true;
                prevX = x;
                prevY = y;
                resizeWidth = drawnWidth;
                resizeHeight = drawnHeight;
                // Copies the current drawn size into the state, so from now on
                // state.width()/height() replace the automatic sizing.
                state = state.resized(resizeWidth, resizeHeight);
                return true;
            }
            if (state.mode() == GraphPortInspectorPins.Mode.GUI
                    && (terminal != null || guiPreview != null)
                    && terminalInput != null
                    && terminalArea != null && terminalArea.contains(localX(x), localY(y))) {
                // Focus moves from the editor to the terminal, and the button and point are
                // remembered for the drag and release events that follow.
                double[] point = terminalPoint(x, y);
                // Only buttons 0..2 are forwarded, and points outside the mapped area are dropped,
                // but the click is still consumed.
                if (point != null && button >= 0 && button <= 2) {
                    editing = false;
                    terminalFocused = true;
                    terminalButton = button;
                    terminalX = point[0];
                    terminalY = point[1];
                    terminalInput.accept(new ScriptInput("click", terminalX, terminalY, button));
                }
                return true;
            }
            if (button != 0) {
                return true;
            }
            double localX = localX(x);
            double localY = localY(y);
            if (closeButton != null && closeButton.contains(localX, localY)) {
                // The close callback runs before hide, and hide then reports any move still
                // pending.
                closed.run();
                hide();
                return true;
            }
            if (modeButton != null && modeButton.contains(localX, localY)) {
                blur();
                // Cycles Simple -> Advanced -> GUI (when available) -> Simple
                state = state.withMode(
                        state.mode() == GraphPortInspectorPins.Mode.SIMPLE
                                ? GraphPortInspectorPins.Mode.ADVANCED
                                : state.mode() == GraphPortInspectorPins.Mode.ADVANCED && hasGui(port)
                                        ? GraphPortInspectorPins.Mode.GUI
                                        : GraphPortInspectorPins.Mode.SIMPLE
                );
                // Mode changes are reported immediately rather than waiting for mouseReleased.
                changed.accept(state);
                return true;
            }
            // The click is forwarded in local coordinates and editing stays on until a blur.
            if (codeArea != null && codeEditor != null && codeEditable && codeArea.contains(localX, localY)) {
                editing = true;
                return codeEditor.mouseClicked(localX, localY, button);
            }
            // Any other click inside the bubble leaves the editor and terminal before it is
            // handled.
            blur();
            if (treeArea != null && treeArea.contains(localX, localY)) {
                for (Hit row : rows) {
                    if (!row.bounds().contains(localX, localY)) {
                        continue;
                    }
                    // Selecting a row switches the preview to that entry; collection rows also
                    // toggle open or closed.
                    outline.select(value, row.path());
                    if (row.collection()) {
                        outline.toggle(value, row.path());
                    }
                    return true;
                }
            }
            // Tracks only respond when their content overflows; dragging then keeps scrolling
            // through scrollAt.
            if (verticalTrack != null && verticalTrack.contains(localX, localY) && contentHeight > treeArea.height()) {
                draggingVertical = true;
                scrollAt(localX, localY);
                return true;
            }
            if (horizontalTrack != null && horizontalTrack.contains(localX, localY) && contentWidth > treeArea.width()) {
                draggingHorizontal = true;
                scrollAt(localX, localY);
                return true;
            }
            // Only the title bar starts a move; clicks elsewhere in the body are consumed without
            // effect.
            if (localY < (state.mode() == GraphPortInspectorPins.Mode.SIMPLE ? 18 : 24)) {
                dragging = true;
                prevX = x;
                prevY = y;
            }
            return true;
        }

        /**
         * Works only after a press inside. A resize uses the total offset from the press point
         * divided by scale, so rounding does not accumulate; example: at scale 2, moving 40px
         * right adds 20 to the width. Terminal drags, editor selection drags, title moves
         * (incremental, updating prev each step) and scrollbar drags follow in that order.
         */
        public boolean mouseDragged(double x, double y, int button) {
            if (!pressed) {
                return false;
            }
            if (button == 0 && resizing) {
                state = state.resized(
                        resizeWidth + (int) Math.round((x - prevX) / scale),
                        resizeHeight + (int) Math.round((y - prevY) / scale)
                );
                moved = true;
                return true;
            }
            if (terminalButton >= 0 && terminalInput != null) {
                double[] point = terminalPoint(x, y);
                if (point != null) {
                    terminalX = point[0];
                    terminalY = point[1];
                    terminalInput.accept(new ScriptInput("drag", terminalX, terminalY, terminalButton));
                }
                return true;
            }
            if (editing && codeEditor != null && codeEditor.mouseDragged(localX(x), localY(y))) {
                return true;
            }
            if (button == 0 && dragging) {
                state = state.translated((x - prevX) / scale, (y - prevY) / scale);
                prevX = x;
                prevY = y;
                moved = true;
            } else if (button == 0 && (draggingVertical || draggingHorizontal)) {
                scrollAt(localX(x), localY(y));
            }
            return true;
        }

        /**
         * Sends the terminal release, ends editor drags, reports any pending move once, then
         * clears every drag flag. Returns whether the press began inside this bubble.
         */
        public boolean mouseReleased() {
            if (terminalButton >= 0 && terminalInput != null) {
                terminalInput.accept(new ScriptInput("release", terminalX, terminalY, terminalButton));
            }
            terminalButton = -1;
            if (codeEditor != null) {
                codeEditor.mouseReleased();
            }
            boolean handled = pressed;
            if (moved) {
                changed.accept(state);
            }
            pressed = false;
            dragging = false;
            moved = false;
            draggingVertical = false;
            draggingHorizontal = false;
            resizing = false;
            return handled;
        }

        public boolean mouseScrolled(double x, double y, double amount) {
            return mouseScrolled(x, y, 0, amount, false);
        }

        /**
         * Tries, in order: the editor's suggestion list, the text area (24px per notch), the GUI
         * terminal, the code area and the tree. The tree scrolls 36px per vertical notch and 24px
         * horizontally; example: scrollY 100 and vertical 1 gives 64. Shift with no horizontal
         * component turns vertical scrolling into horizontal.
         */
        public boolean mouseScrolled(double x, double y, double horizontal, double vertical, boolean shift) {
            if (editing && codeEditor != null && contains(x, y)
                    && codeEditor.scrollSuggestions(localX(x), localY(y), vertical)) {
                return true;
            }
            if (contains(x, y) && textArea != null && textArea.contains(localX(x), localY(y))) {
                textScroll = Math.clamp(
                        textScroll - (int) Math.round(vertical * 24),
                        0,
                        Math.max(0, textHeight - textArea.height())
                );
                return true;
            }
            if (contains(x, y) && state.mode() == GraphPortInspectorPins.Mode.GUI && (terminal != null || guiPreview != null) && terminalInput != null) {
                double[] point = terminalPoint(x, y);
                if (point != null) {
                    // Sends one step per event, -1 for upward wheel motion and 1 otherwise,
                    // regardless of magnitude.
                    terminalInput.accept(new ScriptInput("scroll", point[0], point[1], vertical > 0 ? -1 : 1));
                    return true;
                }
            }
            if (contains(x, y) && codeArea != null && codeArea.contains(localX(x), localY(y))) {
                if (codeEditable && codeEditor != null) {
                    return codeEditor.mouseScrolled(horizontal, vertical, shift);
                }
                if (!shift && horizontal == 0) {
                    // Read-only code scrolls three lines per notch; the upper bound is applied by
                    // the next draw's clamp.
                    codeLine = Math.max(0, codeLine - (int) Math.round(vertical * 3));
                } else {
                    codeHorizontal = Math.max(
                            0,
                            codeHorizontal - (int) Math.round((horizontal != 0 ? horizontal : vertical) * 24)
                    );
                }
                return true;
            }
            if (contains(x, y) && treeArea != null && treeArea.contains(localX(x), localY(y))) {
                if (!shift && horizontal == 0) {
                    scrollY = Math.clamp(
                            scrollY - (int) Math.round(vertical * 36),
                            0,
                            Math.max(0, contentHeight - treeArea.height())
                    );
                } else {
                    scrollX = Math.clamp(
                            scrollX - (int) Math.round((horizontal != 0 ? horizontal : vertical) * 24),
                            0,
                            Math.max(0, contentWidth - treeArea.width())
                    );
                }
                return true;
            }
            return false;
        }

        /**
         * With a GuiPreview and no terminal, the GuiPreview maps the point itself. With a
         * terminal, the offset inside terminalArea is scaled by ScriptInput.point to the
         * terminal's own width and height. Returns null when neither applies.
         */
        private double[] terminalPoint(double x, double y) {
            if (terminalArea != null && terminal == null && guiPreview != null) {
                return guiPreview.point(terminalArea, localX(x), localY(y));
            }
            return terminalArea == null || terminal == null ? null : ScriptInput.point(
                    localX(x) - terminalArea.x(),
                    localY(y) - terminalArea.y(),
                    terminalArea.width(),
                    terminalArea.height(),
                    terminal.width(),
                    terminal.height()
            );
        }

        /**
         * Jumps so the pointer's position along the track maps to the same fraction of the
         * content, centred in view. Example: track y 100, height 180, content 720 and pointer y
         * 190 give 0.5 * 720 - 90 = 270, clamped to 0..540.
         */
        private void scrollAt(double x, double y) {
            if (draggingVertical) {
                scrollY = (int) Math.clamp(
                        (y - treeArea.y()) / treeArea.height() * contentHeight - treeArea.height() / 2D,
                        0,
                        Math.max(0, contentHeight - treeArea.height())
                );
            }
            if (draggingHorizontal) {
                scrollX = (int) Math.clamp(
                        (x - treeArea.x()) / treeArea.width() * contentWidth - treeArea.width() / 2D,
                        0,
                        Math.max(0, contentWidth - treeArea.width())
                );
            }
        }

        /**
         * Inverse of draw's translate-then-scale, so hit rectangles stored in local units match
         * the pointer.
         */
        private double localX(double x) {
            return (x - originX) / scale;
        }

        private double localY(double y) {
            return (y - originY) / scale;
        }
    }

    /**
     * One-line value text for simple mode: "No value" for a null value, 8-digit ARGB hex for
     * colors, otherwise the port summary.
     */
    private static String compact(GraphPortInspection port) {
        if (port.value() == null) {
            return "No value";
        }
        if (port.preview() == GraphPortInspection.Preview.COLOR) {
            return String.format(Locale.ROOT, "#%08X", GraphPortInspection.color(port.value()));
        }
        return port.summary();
    }

    /**
     * Lists become "ARRAY (n)" and maps "OBJECT (n)"; example: a three-element list gives "ARRAY
     * (3)".
     */
    private static String collectionLabel(GraphValue val) {
        int size = val.value() instanceof Map<?, ?> map ? map.size() : ((List<?>) val.value()).size();
        return (val.value() instanceof List ? "ARRAY" : "OBJECT") + " (" + size + ")";
    }

    /**
     * Tints scalar values in the tree by their type; unknown types use the normal text colour.
     */
    private static int scalarColor(GraphValue val, HelpModalStyle style) {
        return switch (val.type()) {
            case "string", "direction", "image" -> style.accent();
            case "boolean" -> 0xFF8DD3A0;
            case "number", "color" -> 0xFFE5BA64;
            default -> style.text();
        };
    }

    /**
     * Three one-pixel strips shrinking by 2px each: rows of widths 7, 5 and 3 point down when
     * expanded, and columns of heights 7, 5 and 3 point right when collapsed.
     */
    private static void triangle(GuiGraphics graphics, int x, int y, boolean expanded, int color) {
        for (int idx = 0; idx < 3; idx++) {
            if (expanded) {
                graphics.fill(x + idx, y + idx, x + 7 - idx, y + idx + 1, color);
            } else {
                graphics.fill(x + idx, y + idx, x + idx + 1, y + 7 - idx, color);
            }
        }
    }

    /**
     * Fills the track, then draws a thumb sized by the visible fraction (at least 6px) and placed
     * by the scroll fraction. Example: track 180, content 720, visible 180 gives size 45; offset
     * 270 gives start 135 * 270 / 540 = 67. Nothing beyond the track is drawn when the content
     * fits.
     */
    private static void scrollbar(
            GuiGraphics graphics,
            Rect track,
            int offset,
            int content,
            int visible,
            boolean horizontal,
            HelpModalStyle style
    ) {
        graphics.fill(track.x(), track.y(), track.right(), track.bottom(), style.panel());
        if (content <= visible) {
            return;
        }
        int length = horizontal ? track.width() : track.height();
        int size = Math.max(6, length * visible / content);
        int start = (length - size) * offset / Math.max(1, content - visible);
        if (horizontal) {
            graphics.fill(track.x() + start, track.y(), track.x() + start + size, track.bottom(), style.muted());
        } else {
            graphics.fill(track.x(), track.y() + start, track.right(), track.y() + start + size, style.muted());
        }
    }

    /**
     * Draws the button with the appearance's ControlPainter when one is set, otherwise as a flat
     * fill that switches to the border colour on hover; the label is fitted with a 2px inset on
     * each side.
     */
    private static void button(
            GuiGraphics graphics,
            Font font,
            Rect rect,
            String text,
            Appearance appearance,
            double mouseX,
            double mouseY
    ) {
        HelpModalStyle style = appearance.style();
        if (appearance.control() != null) {
            appearance.control().draw(graphics, rect, rect.contains(mouseX, mouseY));
        } else {
            graphics.fill(
                    rect.x(),
                    rect.y(),
                    rect.right(),
                    rect.bottom(),
                    rect.contains(mouseX, mouseY) ? style.border() : style.panel()
            );
        }
        GuiControlPreviews.drawFittedText(
                graphics,
                font,
                Component.literal(text),
                rect.x() + 2,
                rect.y(),
                rect.width() - 4,
                rect.height(),
                1,
                style.text(),
                true
        );
    }

    /**
     * Blank or null types read "Any"; otherwise the first letter is upper-cased and underscores
     * become spaces, so "block_pos" becomes "Block pos".
     */
    private static String typeLabel(String type) {
        return type == null || type.isBlank()
                ? "Any"
                : type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1).replace('_', ' ');
    }

    private static void drawPreview(
            GuiGraphics graphics,
            Font font,
            GraphPortInspection port,
            ImagePreview images,
            int x,
            int y,
            int width,
            int height,
            HelpModalStyle style
    ) {
        // Color swatches keep a fixed 280x28 aspect ratio, centered in the area
        if (port.preview() == GraphPortInspection.Preview.COLOR || port.preview() == GraphPortInspection.Preview.GRADIENT) {
            // Example: a 280x90 area gives fit min(1, 3.2) = 1, so a 280x28 swatch centred 31px
            // down.
            double fit = Math.min(width / 280.0D, height / 28.0D);
            int w = Math.max(1, (int) Math.round(280 * fit));
            int h = Math.max(1, (int) Math.round(28 * fit));
            x += (width - w) / 2;
            y += (height - h) / 2;
            width = w;
            height = h;
        }
        // Widgets get a plain panel; everything else gets a 6px checkerboard so transparent pixels
        // stay visible.
        if (port.preview() == GraphPortInspection.Preview.WIDGET) {
            graphics.fill(x, y, x + width, y + height, style.panel());
        } else {
            // Checkerboard backdrop so transparency is visible
            for (int row = 0; row < height; row += 6) {
                for (int col = 0; col < width; col += 6) {
                    graphics.fill(
                            x + col,
                            y + row,
                            x + Math.min(width, col + 6),
                            y + Math.min(height, row + 6),
                            (row / 6 + col / 6 & 1) == 0 ? 0xFF666666 : 0xFF999999
                    );
                }
            }
        }
        if (port.preview() == GraphPortInspection.Preview.COLOR) {
            graphics.fill(x, y, x + width, y + height, GraphPortInspection.color(port.value()));
        } else if (port.preview() == GraphPortInspection.Preview.GRADIENT) {
            List<Integer> colors = port.colors();
            if (!colors.isEmpty()) {
                // Each column picks color index col * n / width, giving equal bands; example: 4
                // colors over 280px gives 70px per color.
                for (int col = 0; col < width; col++) {
                    graphics.fill(
                            x + col,
                            y,
                            x + col + 1,
                            y + height,
                            colors.get(Math.min(colors.size() - 1, col * colors.size() / width))
                    );
                }
            }
        } else if (port.preview() == GraphPortInspection.Preview.WIDGET) {
            // Both widget and image previews fall back to a centred message when no ImagePreview
            // is given or it reports that it drew nothing.
            if (images == null || !images.drawWidget(graphics, port.value(), x, y, width, height)) {
                graphics.drawCenteredString(
                        font,
                        "Widget preview unavailable",
                        x + width / 2,
                        y + (height - font.lineHeight) / 2,
                        style.text()
                );
            }
        } else if (images == null || !images.draw(graphics, port.value(), x, y, width, height)) {
            graphics.drawCenteredString(
                    font,
                    "Image unavailable or loading",
                    x + width / 2,
                    y + (height - font.lineHeight) / 2,
                    style.text()
            );
        }
        // One-pixel border drawn just outside the fitted preview box.
        graphics.renderOutline(x - 1, y - 1, width + 2, height + 2, style.border());
    }

    /**
     * Integer rectangle with exclusive right and bottom edges.
     */
    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        /**
         * Half-open test: a point on right() or bottom() is outside, so adjacent rectangles never
         * both claim it.
         */
        public boolean contains(double x, double y) {
            return x >= this.x && x < right() && y >= this.y && y < bottom();
        }

        /**
         * Strict overlap; rectangles that only touch along an edge do not intersect.
         */
        public boolean intersects(Rect other) {
            return x < other.right() && right() > other.x() && y < other.bottom() && bottom() > other.y();
        }
    }

    /**
     * Visual settings for one bubble: the style colours, title colour, optional custom frame and
     * button painters, and the title text, which defaults to "Port".
     */
    public record Appearance(HelpModalStyle style, int titleColor, FramePainter frame, ControlPainter control, Component title) {
        public Appearance(HelpModalStyle style, int titleColor, FramePainter frame) {
            this(style, titleColor, frame, null);
        }

        public Appearance(HelpModalStyle style, int titleColor, FramePainter frame, ControlPainter control) {
            this(style, titleColor, frame, control, Component.literal("Port"));
        }

        public Appearance {
            Objects.requireNonNull(style);
            // Copied so later changes to the caller's mutable component do not alter this
            // appearance.
            title = Objects.requireNonNull(title).copy();
        }

        public Appearance withTitle(Component title) {
            return new Appearance(style, titleColor, frame, control, title);
        }
    }

    @FunctionalInterface
    public interface FramePainter {
        void draw(GuiGraphics graphics, int x, int y, int width, int height, int titleHeight);
    }

    @FunctionalInterface
    public interface ControlPainter {
        void draw(GuiGraphics graphics, Rect rect, boolean hovered);
    }

    /**
     * Callback that draws image-like values into a box; returning false makes the bubble show its
     * unavailable message instead.
     */
    @FunctionalInterface
    public interface ImagePreview {
        boolean draw(GuiGraphics graphics, GraphValue value, int x, int y, int width, int height);

        default boolean drawWidget(GuiGraphics graphics, GraphValue value, int x, int y, int width, int height) {
            return false;
        }
    }

    /**
     * Callback that draws a custom GUI in the terminal area. Its point method maps a local click
     * to coordinates for ScriptInput, by default the 0..1 fraction across the bounds, or null
     * outside them.
     */
    @FunctionalInterface
    public interface GuiPreview {
        void draw(GuiGraphics graphics, Font font, Rect bounds);

        /** Whether the preview asks to be shown alongside the port's data; none does by default. */
        default boolean showWithData() {
            return false;
        }

        default double[] point(Rect bounds, double x, double y) {
            return bounds.contains(x, y)
                    ? new double[]{(x - bounds.x()) / bounds.width(), (y - bounds.y()) / bounds.height()}
                    : null;
        }
    }

    /**
     * Local-coordinate hit box of one drawn tree row, carrying the path to select and whether
     * clicking it should toggle expansion.
     */
    private record Hit(Rect bounds, List<String> path, boolean collection) {
    }

    /**
     * Per-frame sizes computed by layout: previewPort may be the selected subvalue rather than the
     * port, outline is null when the value is not a collection, and simple marks the one-line
     * layout.
     */
    private record Layout(
            List<FormattedCharSequence> lines,
            GraphPortInspection previewPort,
            int previewHeight,
            GraphValueOutline.Snapshot outline,
            int treeHeight,
            int height,
            boolean simple
    ) {
    }
}
