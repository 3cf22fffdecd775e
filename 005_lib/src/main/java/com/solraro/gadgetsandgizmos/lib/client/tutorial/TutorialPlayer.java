/*
 * Drives one guided tutorial over a sandbox screen. attached() binds the screen and prepares the
 * first step. render() then repaints the dimmed overlay, the focused regions and a draggable,
 * resizable, scrollable bubble each frame, and the input methods decide which events reach the
 * screen underneath. Moves between steps go through TutorialProgress, whose requirement checks
 * call screen::test, and tick() advances "auto" steps once they pass. After the last step the
 * player either shows a panel of matching follow-up tutorials or reports completion to the
 * listener. The done flag ensures finish() and closed() report to the listener at most once.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

/** Client-side driver for one guided tutorial shown over a sandbox screen. */
public class TutorialPlayer implements TutorialLayer {
    /**
     * Receives the outcome: finished gets false for a skip and true for completion, interrupted
     * reports the screen closing first, and continueWith by default treats a chosen follow-up as a
     * plain completion.
     */
    public interface Listener {
        void finished(TutorialPlayer player, boolean completed);
        default void interrupted(TutorialPlayer player, boolean failed) {}
        default void continueWith(TutorialPlayer player, ResourceLocation id) { finished(player, true); }
    }

    private final ResourceLocation id;
    private final GuidedTutorial tutorial;
    private final Listener listener;
    private final TutorialProgress progress;
    /**
     * Null until attached(); render, tick and enter return early while it is null.
     */
    private TutorialSandboxScreen screen;
    /**
     * Recomputed on every render, so accepts() tests clicks against the regions drawn in the last
     * frame.
     */
    private List<TutorialOverlay.Focus> focus = List.of();
    /**
     * Bubble and button regions come from the last render and are used for hit tests; inside()
     * treats a null region as a miss.
     */
    private TutorialRegion bubble;
    private TutorialRegion back;
    private TutorialRegion skip;
    private TutorialRegion next;
    /**
     * A dragX of -1 means the user has not placed the bubble, so the layout positions it.
     * grabX/grabY hold the cursor offset from the bubble's top-left corner while dragging, or from
     * its bottom-right corner while resizing.
     */
    private int dragX = -1, dragY, grabX, grabY, scroll, maxScroll;
    /**
     * confirmSkip is armed by a first Esc and skips on a second; ready caches the last frame's
     * requirement check for the Next button.
     */
    private boolean dragging, resizing, confirmSkip, done, ready;
    /**
     * Null until the user resizes the bubble; step changes keep the chosen size.
     */
    private Integer userWidth, userHeight;
    /**
     * A non-null list switches every input and render method into follow-up choice mode.
     */
    private List<Map.Entry<GuidedTutorial.Next, GuidedTutorial>> choices;
    private List<TutorialRegion> choiceButtons = List.of();
    private TutorialRegion doneButton;

    public TutorialPlayer(ResourceLocation id, GuidedTutorial tutorial, Listener listener) {
        this.id = id; this.tutorial = Objects.requireNonNull(tutorial);
        this.listener = Objects.requireNonNull(listener); this.progress = new TutorialProgress(tutorial, GuidedTutorials::shows);
    }
    public ResourceLocation id() { return id; } public GuidedTutorial tutorial() { return tutorial; } public TutorialProgress progress() { return progress; }

    public void attached(TutorialSandboxScreen screen) { this.screen = screen; enter(); }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Once follow-ups are offered, the choice panel replaces the step overlay; after done is
        // set, nothing is drawn.
        if (screen != null && choices != null && !done) { renderChoices(graphics, mouseX, mouseY); return; }
        if (screen == null || progress.complete()) return;
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        GuidedTutorial.Step step = progress.step();
        TutorialOverlay.Style style = TutorialOverlay.Style.of(tutorial, step);
        int width = screen.width, height = screen.height;
        focus = TutorialOverlay.focus(step, style, screen.targets(), width, height);
        TutorialOverlay.paint(graphics, width, height, style, focus);
        // A step is never ready while the screen is still preparing it.
        ready = !screen.preparing() && progress.ready(screen::test);
        // Shows a one-based position, e.g. index 2 of 5 gives "3/5".
        String counter = (progress.index() + 1) + "/" + progress.count();
        String status = confirmSkip ? "Press Esc again to skip this tutorial" : ready ? "" : "Complete the highlighted action to continue";
        TutorialRegion anchor = null;
        // The bubble anchors on the bounding box of all focused regions; the anchor stays null
        // when nothing is focused.
        for (TutorialOverlay.Focus region : focus) anchor = anchor == null ? region.region() : anchor.union(region.region());
        TutorialOverlay.BubbleLayout layout = TutorialOverlay.layoutBubble(font, step, anchor, counter, !status.isEmpty(), width, height, dragX, dragY, userWidth, userHeight);
        // Scroll is clamped again every frame because a resize or a new step can shrink maxScroll.
        bubble = layout.bubble(); maxScroll = layout.maxScroll(); scroll = Math.clamp(scroll, 0, maxScroll);
        TutorialOverlay.drawBubble(graphics, font, layout, style, step.title(), counter, (double) (progress.index() + 1) / progress.count(), scroll, status, confirmSkip, true, true);
        // A button is shown for "button" steps and always on the last step, because tick() never
        // auto-advances the last step.
        boolean explicit = step.advance().equals("button") || progress.index() + 1 == progress.count();
        TutorialOverlay.BubbleButtons buttons = TutorialOverlay.drawButtons(graphics, font, layout, style, progress.index() > 0, explicit ? (progress.index() + 1 == progress.count() ? "Finish" : "Next") : null, ready, mouseX, mouseY);
        back = buttons.back(); skip = buttons.skip(); next = buttons.next(); TutorialOverlay.resizeGrip(graphics, bubble, style, mouseX, mouseY, resizing);
    }

    /**
     * Decides whether a mouse event may pass through to the sandbox: "free" passes everything,
     * "none" passes nothing, and any other mode passes only clicks inside a focused region. The
     * bubble, choice mode and a finished tutorial block all events.
     */
    public boolean accepts(double mouseX, double mouseY) {
        if (choices != null || progress.complete() || inside(bubble, mouseX, mouseY)) return false;
        return switch (progress.step().interaction()) {
            case "free" -> true;
            case "none" -> false;
            default -> focus.stream().anyMatch(region -> region.region().contains(mouseX, mouseY));
        };
    }

    /**
     * Keys reach the sandbox unless the step's interaction is "none".
     */
    public boolean acceptsKeys() { return !progress.complete() && !progress.step().interaction().equals("none"); }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (choices != null) {
            if (button == 0 && !done) {
                // done is set before continueWith so that later clicks on the panel are ignored;
                // every click in choice mode is consumed.
                for (int i = 0; i < choiceButtons.size(); i++) if (inside(choiceButtons.get(i), mouseX, mouseY)) { done = true; listener.continueWith(this, choices.get(i).getKey().id()); return true; }
                if (inside(doneButton, mouseX, mouseY)) finish(true);
            }
            return true;
        }
        // A click outside the bubble cancels a pending skip confirmation and is returned unhandled
        // so the caller can route it.
        if (!inside(bubble, mouseX, mouseY)) { confirmSkip = false; return false; }
        if (button != 0) return true;
        // The resize grip is tested before the buttons, so it wins where they overlap. Pinning
        // dragX/dragY to the current corner keeps the bubble in place while its size changes, and
        // any click on plain bubble area starts a drag.
        if (TutorialOverlay.resizeHandle(bubble, mouseX, mouseY)) { resizing = true; grabX = bubble.right() - (int) mouseX; grabY = bubble.bottom() - (int) mouseY; dragX = bubble.x(); dragY = bubble.y(); }
        else if (inside(next, mouseX, mouseY)) advance();
        else if (inside(back, mouseX, mouseY)) previous();
        else if (inside(skip, mouseX, mouseY)) finish(false);
        else { dragging = true; grabX = (int) mouseX - bubble.x(); grabY = (int) mouseY - bubble.y(); dragX = bubble.x(); dragY = bubble.y(); }
        // Every click inside the bubble is consumed, including right and middle clicks.
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The new width is cursor plus grab offset minus the left edge; e.g. x=10, grabX=3 and
        // mouse at 200 give 193. Sizes are clamped to at least 150×80, and Math.max keeps the
        // upper bound at or above that minimum on tiny screens, where Math.clamp would otherwise
        // throw.
        if (resizing) { userWidth = Math.clamp((int) Math.round(mouseX + grabX - bubble.x()), 150, Math.max(150, screen.width - 4)); userHeight = Math.clamp((int) Math.round(mouseY + grabY - bubble.y()), 80, Math.max(80, screen.height - 4)); return true; }
        if (!dragging) return false;
        // The new top-left corner is the cursor minus the grab offset.
        dragX = (int) mouseX - grabX; dragY = (int) mouseY - grabY; return true;
    }

    /**
     * Consumes the release only when it ends a drag or resize.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) { if (!dragging && !resizing) return false; dragging = false; resizing = false; return true; }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (choices != null) return true; if (!inside(bubble, mouseX, mouseY)) return false;
        // Each wheel event moves the scroll by exactly one unit whatever its magnitude; scrolling
        // up (positive deltaY) moves back toward 0.
        scroll = Math.clamp(scroll - (int) Math.signum(deltaY), 0, maxScroll); return true;
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        // In choice mode Esc counts as completion, and all keys are consumed.
        if (choices != null) { if (key == GLFW.GLFW_KEY_ESCAPE) finish(true); return true; }
        // When the current step itself requires Esc through a keys_pressed condition, Esc goes to
        // the sandbox and does not arm the skip.
        if (key == GLFW.GLFW_KEY_ESCAPE && progress.step().require().stream().anyMatch(condition -> condition.type().equals("keys_pressed") && TutorialKeys.matches(key, modifiers, condition.target(), condition.value()))) { confirmSkip = false; return false; }
        if (key != GLFW.GLFW_KEY_ESCAPE) { confirmSkip = false; return false; }
        // A skip needs two Esc presses with no other key or outside click in between.
        if (confirmSkip) finish(false); else confirmSkip = true;
        return true;
    }

    public void tick() {
        // Paused while the step is being prepared or while the user drags or resizes the bubble.
        if (screen == null || done || screen.preparing() || dragging || resizing) return;
        // A tutorial without steps ends as skipped on its first tick.
        if (progress.count() == 0) { finish(false); return; }
        if (progress.complete()) return;
        GuidedTutorial.Step step = progress.step();
        // Auto-advance never fires on the last step, which always waits for Finish.
        if (step.advance().equals("auto") && progress.index() + 1 < progress.count() && progress.ready(screen::test)) advance();
    }

    /**
     * RESTORED closes are not reported, and FAILED maps to failed=true. done is set either way so
     * that a later finish() stays silent.
     */
    public void closed(Reason reason) { if (done) return; done = true; if (reason != Reason.RESTORED) listener.interrupted(this, reason == Reason.FAILED); }

    public void advance() {
        // progress.next performs the move; when it returns false, nothing else changes.
        if (done || screen.preparing() || !progress.next(screen::test)) return;
        resetBubble();
        if (progress.complete()) {
            // Completion is reported only when no follow-up panel is opened.
            if (!offerFollowUps()) finish(true);
        } else enter();
    }

    public void previous() { if (!progress.back()) return; resetBubble(); enter(); }
    private void enter() {
        if (screen == null || done || progress.complete()) return;
        // Any preparation still running from the previous step is cancelled and recorded key
        // presses are cleared before the new step prepares, so earlier presses do not carry into
        // this step.
        GuidedTutorial.Step step = progress.step(); screen.cancelPreparation(); screen.clearKeyPresses(); if (step.prepares()) screen.prepare(step);
    }
    /**
     * Follow-ups are offered only if the tutorial declares next entries and followUps finds
     * matches for screen.original(). The list is copied so its indexes stay aligned with
     * choiceButtons.
     */
    private boolean offerFollowUps() { if (screen == null || tutorial.next().isEmpty()) return false; List<Map.Entry<GuidedTutorial.Next, GuidedTutorial>> matches = GuidedTutorials.followUps(screen.original(), tutorial); if (matches.isEmpty()) return false; choices = List.copyOf(matches); return true; }
    private void renderChoices(GuiGraphics graphics, int mouseX, int mouseY) {
        // The panel is min(280, width-20) wide and 46 + 20 per row tall, with one extra row for
        // Done; e.g. 3 choices give 126. It is centred, with its top at least 4. Rows start 38
        // below the top and are 16 high, 20 apart. An empty label falls back to the follow-up
        // tutorial's title.
        Font font = Minecraft.getInstance().font; TutorialOverlay.Style style = TutorialOverlay.Style.of(tutorial, tutorial.steps().getLast()); int width = screen.width, height = screen.height; TutorialOverlay.paint(graphics, width, height, style, List.of()); int bw = Math.min(280, width - 20), bh = 46 + (choices.size() + 1) * 20; bubble = new TutorialRegion((width - bw) / 2, Math.max(4, (height - bh) / 2), bw, bh); TutorialOverlay.panel(graphics, bubble, style); int x = bubble.x() + 9, y = bubble.y() + 7, inner = bw - 18; graphics.drawString(font, "Tutorial complete", x, y, style.title(), false); graphics.drawString(font, font.plainSubstrByWidth("Continue with a follow-up tutorial?", inner), x, y + 15, style.text(), false); ArrayList<TutorialRegion> buttons = new ArrayList<>(); y = bubble.y() + 38; for (Map.Entry<GuidedTutorial.Next, GuidedTutorial> item : choices) { String label = item.getKey().label().isEmpty() ? item.getValue().title() : item.getKey().label(); buttons.add(TutorialOverlay.button(graphics, font, font.plainSubstrByWidth(label, inner - 8), x, y, inner, true, new TutorialRegion(x, y, inner, 16).contains(mouseX, mouseY), style)); y += 20; } choiceButtons = List.copyOf(buttons); doneButton = TutorialOverlay.button(graphics, font, "Done", x, y, inner, true, new TutorialRegion(x, y, inner, 16).contains(mouseX, mouseY), style);
    }
    /**
     * Clearing dragX lets the layout re-place the bubble for the new screen size; the user's
     * chosen size is kept.
     */
    public void resized() { dragging = false; resizing = false; dragX = -1; }
    /**
     * Runs on every step change: position, scroll and skip confirmation reset, while the user size
     * is kept.
     */
    private void resetBubble() { dragX = -1; scroll = 0; confirmSkip = false; dragging = false; resizing = false; }
    private void finish(boolean completed) { if (done) return; done = true; listener.finished(this, completed); }
    private static boolean inside(TutorialRegion region, double x, double y) { return region != null && region.contains(x, y); }
}
