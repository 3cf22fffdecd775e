/*
 * Shows a documentation browser, with a scrolling page list on the left and a rendered Markdown
 * body on the right, both fed asynchronously by the source. refresh fetches the page index and
 * then calls load for one page. Both requests finish on the client thread via Minecraft.execute
 * and drop any result whose captured request counter no longer matches, or that arrives after
 * close. Link clicks in the body go through follow, which jumps within the current page, loads
 * another indexed page with history, or passes web URIs to the external consumer. Layout
 * rectangles are recomputed from the screen size on every render and input call, from fixed pixel
 * offsets or from the texture layout when an appearance is set.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.documentation.DocumentationSource;
import com.solraro.gadgetsandgizmos.lib.documentation.MarkdownDocument;
import com.solraro.gadgetsandgizmos.lib.documentation.RemoteResources;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Documentation browser with page history and link navigation.
 */
public final class DocumentationModal implements AutoCloseable {

    private final DocumentationSource source;
    private final Consumer<URI> external;
    private final Labels labels;
    private final MarkdownView view;
    /**
     * Scroll state of the sidebar list; render reconfigures it every frame with the current row
     * count and stride.
     */
    private final ListScrollState pagesScroll = new ListScrollState();
    /**
     * Pages visited before the current one, most recent last; load caps it at 64 entries.
     */
    private final ArrayDeque<DocumentationSource.Page> history = new ArrayDeque<>();
    private List<DocumentationSource.Page> pages = List.of();
    private DocumentationSource.Page selected;
    /**
     * An empty error means no failure. anchor holds a fragment to jump to once the page has
     * loaded, and render consumes it.
     */
    private String error = "", anchor = "";
    /**
     * stale drives the offline status and combines index and page staleness. draggingPages stays
     * set from a scrollbar click until mouseReleased.
     */
    private boolean loadingIndex, loadingPage, stale, indexStale, draggingPages, closed;
    /**
     * Each request increments its counter, and its callback compares the captured value so that
     * superseded responses are discarded.
     */
    private int generation, indexGeneration;
    private TextureAppearance appearance;

    public DocumentationModal(DocumentationSource source, Consumer<URI> external) { this(source, external, Labels.DEFAULT); }

    public DocumentationModal(DocumentationSource source, Consumer<URI> external, Labels labels) {
        this.source = Objects.requireNonNull(source);
        this.external = Objects.requireNonNull(external);
        this.labels = Objects.requireNonNull(labels);
        // The lambda reads the selected field when the view asks, so assets resolve against the
        // page shown at that moment rather than at construction.
        this.view = new MarkdownView(destination -> source.assetUri(selected, destination), source::loadAsset);
        refresh();
    }

    /** Enables textured window, navigation and layout art. */
    public DocumentationModal withAppearance(TextureAppearance appearance) { this.appearance = appearance; return this; }

    public void refresh() {
        if (closed) return;
        // Incrementing the counter invalidates any earlier index request still in flight.
        int request = ++indexGeneration;
        loadingIndex = true;
        error = "";
        source.pages().whenComplete((index, throwable) -> Minecraft.getInstance().execute(() -> {
            if (closed || request != indexGeneration) return;
            loadingIndex = false;
            if (throwable != null) error = labels.failed().getString();
            else {
                // indexStale is kept apart from stale so that later page loads can combine it with
                // each page's own staleness.
                pages = index.pages();
                stale = index.stale();
                indexStale = index.stale();
                // With no selection, prefers the page with id "Home", else the first page. With a
                // selection, keeps the same id if it is still listed, else falls back to the first
                // page. For example, if "Setup" was selected and the new index lacks it, the first
                // page loads; an empty index yields null and an error.
                DocumentationSource.Page next = selected == null
                        ? pages.stream().filter(page -> page.id().equals("Home")).findFirst().orElse(pages.isEmpty() ? null : pages.getFirst())
                        : pages.stream().filter(page -> page.id().equals(selected.id())).findFirst().orElse(pages.isEmpty() ? null : pages.getFirst());
                // remember is false, so a refresh never adds history entries.
                if (next != null) load(next, false, ""); else error = labels.failed().getString();
            }
        }));
    }

    private void load(DocumentationSource.Page page, boolean remember, String anchor) {
        if (closed) return;
        // History grows only on a remembered navigation to a different page, so reloading the
        // current page adds nothing.
        if (remember && selected != null && !selected.id().equals(page.id())) history.addLast(selected);
        while (history.size() > 64) history.removeFirst();
        // Reloading the same page keeps its old document visible; switching pages clears the view
        // to an empty document until the content arrives.
        boolean switching = selected == null || !selected.id().equals(page.id());
        selected = page; this.anchor = anchor; error = ""; loadingPage = true;
        if (switching) view.document(new MarkdownDocument(List.of()));
        int request = ++generation;
        source.load(page).whenComplete((content, throwable) -> Minecraft.getInstance().execute(() -> {
            if (closed || request != generation) return;
            loadingPage = false;
            if (throwable != null) error = labels.failed().getString();
            else {
                // The page counts as stale if either the index or this page's content came from
                // stale data.
                stale = indexStale || content.stale();
                view.document(content.document());
                // Scrolls the sidebar so the loaded page's row is visible; this is skipped when
                // the page is no longer in the current list.
                int idx = pages.indexOf(page);
                if (idx >= 0) pagesScroll.ensureVisible(idx);
            }
        }));
    }

    private void follow(String destination) {
        if (selected == null || destination.isBlank()) return;
        URI uri;
        // Resolves the link relative to the selected page; a link the source rejects with
        // IllegalArgumentException is ignored.
        try { uri = source.linkUri(selected, destination); }
        catch (IllegalArgumentException exception) { return; }
        for (DocumentationSource.Page page : pages) {
            // Matches an indexed page on scheme, host and path only, so the query and fragment do
            // not matter. For example, a link resolving to the current page's path with fragment
            // "crafting" jumps within the page without reloading it.
            if (Objects.equals(page.uri().getScheme(), uri.getScheme()) && Objects.equals(page.uri().getHost(), uri.getHost()) && page.uri().getPath().equals(uri.getPath())) {
                String fragment = uri.getRawFragment() == null ? "" : uri.getRawFragment();
                if (page.id().equals(selected.id())) view.jump(fragment); else load(page, true, fragment);
                return;
            }
        }
        // Links that match no page are opened externally only if they are web URIs; all others are
        // dropped.
        if (RemoteResources.isWebUri(uri)) external.accept(uri);
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
                       int mouseX, int mouseY, HelpModalStyle style) {
        // Every input handler computes these bounds the same way, so clicks map onto exactly what
        // was drawn.
        HelpModalFrame.Rect bounds = HelpModalFrame.bounds(screenWidth, screenHeight, 1050, frame());
        HelpModalFrame.Rect sidebar = sidebar(bounds), body = body(bounds);
        int stride = pageStride(sidebar);
        // Reconfigured every frame because the page count and the stride can change between
        // frames.
        pagesScroll.configure(pages.size(), stride, sidebar.height());
        HelpModalFrame.render(graphics, font, screenWidth, screenHeight, bounds, labels.title(), style, mouseX, mouseY, frame());
        button(graphics, font, back(bounds), labels.back(), !history.isEmpty(), mouseX, mouseY, style);
        button(graphics, font, refresh(bounds), labels.refresh(), !loadingIndex && !loadingPage, mouseX, mouseY, style);
        if (appearance == null) graphics.drawString(font, labels.pages(), bounds.x() + 10, bounds.y() + 37, style.accent(), false);
        else HelpModalFrame.text(graphics, font, labels.pages(), paintedRegion(bounds, appearance.layout().pagesTitle()), style.accent(), false);
        if (appearance == null) graphics.fill(sidebar.right() + 3, sidebar.y() - 4, sidebar.right() + 4, sidebar.bottom(), style.border());
        // Clips the rows to the sidebar minus its right 6 pixels, where the scrollbar is drawn;
        // try-with-resources restores the previous clip.
        try (GuiPoseScissor ignored = GuiPoseScissor.push(graphics, sidebar.x(), sidebar.y(), sidebar.right() - 6, sidebar.bottom())) {
            // Starts at the first visible row and stops at the first row whose top lies past the
            // sidebar bottom.
            for (int idx = pagesScroll.firstVisibleIndex(); idx < pages.size(); idx++) {
                int y = sidebar.y() + pagesScroll.rowOffset(idx);
                if (y >= sidebar.bottom()) break;
                DocumentationSource.Page page = pages.get(idx);
                boolean current = selected != null && selected.id().equals(page.id());
                // Hover covers stride minus 1 pixels, so the last pixel of each row does not
                // count.
                boolean hover = sidebar.contains(mouseX, mouseY) && mouseY >= y && mouseY < y + stride - 1;
                if (appearance != null) {
                    HelpModalFrame.texture(graphics, current ? appearance.selectedButton() : appearance.button(), new HelpModalFrame.Rect(sidebar.x(), y, sidebar.width() - 7, stride - 3));
                    if (hover) graphics.fill(sidebar.x() + 2, y + 2, sidebar.right() - 9, y + stride - 5, 0x18ffffff);
                } else if (current || hover) graphics.fill(sidebar.x(), y, sidebar.right() - 7, y + 23, current ? style.border() : style.panel());
                int color = current ? style.accent() : style.text();
                if (appearance == null) graphics.drawString(font, font.plainSubstrByWidth(page.title(), Math.max(1, sidebar.width() - 15)), sidebar.x() + 4, y + 7, color, false);
                else HelpModalFrame.text(graphics, font, Component.literal(page.title()), new HelpModalFrame.Rect(sidebar.x() + 4, y + 3, Math.max(1, sidebar.width() - 20), Math.max(1, stride - 9)), color, false);
            }
        }
        HelpModalFrame.scrollbar(graphics, sidebar, pagesScroll, style);
        view.render(graphics, font, body, style, mouseX, mouseY);
        // Runs after view.render once loading ends, so the new document is in place before the
        // jump; clearing anchor makes it a one-time jump.
        if (!loadingPage && !anchor.isEmpty()) { view.jump(anchor); anchor = ""; }
        // Status priority is error, then loading, then offline, then the selected title, then
        // nothing.
        Component status = !error.isEmpty() ? Component.literal(error)
                : loadingPage || loadingIndex ? labels.loading()
                : stale ? labels.offline() : selected == null ? Component.empty() : Component.literal(selected.title());
        HelpModalFrame.Rect statusBounds = appearance == null
                ? new HelpModalFrame.Rect(body.x(), bounds.y() + 31, Math.max(1, back(bounds).x() - body.x() - 8), 20)
                : paintedRegion(bounds, appearance.layout().status());
        // The status is skipped when its region is 25 pixels wide or narrower.
        if (statusBounds.width() > 25) {
            if (appearance == null) graphics.drawString(font, font.plainSubstrByWidth(status.getString(), statusBounds.width()), statusBounds.x(), statusBounds.y() + 6, style.muted(), false);
            else HelpModalFrame.text(graphics, font, status, statusBounds, style.muted(), false);
        }
        // The full failure message fills the body only when no page was ever selected.
        if (!error.isEmpty() && selected == null) graphics.drawWordWrap(font, labels.failed(), body.x() + 6, body.y() + 6, Math.max(1, body.width() - 12), style.text());
        if (appearance == null) graphics.drawString(font, font.plainSubstrByWidth(labels.footer().getString(), Math.max(1, bounds.width() - 20)), bounds.x() + 10, bounds.bottom() - 15, style.muted(), false);
        else HelpModalFrame.text(graphics, font, labels.footer(), paintedRegion(bounds, appearance.layout().footer()), frame().footerColor(), false);
        if (sidebar.contains(mouseX, mouseY)) {
            // Row index is the offset from the sidebar top plus the scroll offset, divided by the
            // stride. For example, with stride 24, mouse 50 pixels down and offset 30, (50 + 30) /
            // 24 = 3, which is the fourth page.
            int idx = (mouseY - sidebar.y() + pagesScroll.offset()) / stride;
            if (idx >= 0 && idx < pages.size()) graphics.renderTooltip(font, Component.literal(pages.get(idx).title()), mouseX, mouseY);
        }
    }

    private void button(GuiGraphics graphics, Font font, HelpModalFrame.Rect bounds, Component label, boolean enabled, double mouseX, double mouseY, HelpModalStyle style) {
        // A disabled button never shows hover.
        boolean hovered = enabled && bounds.contains(mouseX, mouseY);
        if (appearance == null) graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), hovered ? style.border() : style.panel());
        else {
            HelpModalFrame.texture(graphics, appearance.actionButton(), bounds);
            if (hovered) graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1, 0x22ffffff);
            if (!enabled) graphics.fill(bounds.x() + 2, bounds.y() + 2, bounds.right() - 2, bounds.bottom() - 2, 0x55000000);
        }
        if (appearance == null) graphics.drawCenteredString(font, label, bounds.x() + bounds.width() / 2, bounds.y() + 5, enabled ? style.text() : style.muted());
        else HelpModalFrame.text(graphics, font, label, new HelpModalFrame.Rect(bounds.x() + 3, bounds.y() + 2, Math.max(1, bounds.width() - 9), Math.max(1, bounds.height() - 4)), enabled ? style.text() : style.muted(), true);
    }

    /**
     * Only the left button acts, but every click is reported as handled. Checks run in order:
     * close, refresh, back, sidebar, body.
     */
    public boolean mouseClicked(int screenWidth, int screenHeight, double mouseX, double mouseY, int button, Runnable close) {
        HelpModalFrame.Rect bounds = HelpModalFrame.bounds(screenWidth, screenHeight, 1050, frame());
        if (button == 0) {
            if (HelpModalFrame.close(bounds, frame()).contains(mouseX, mouseY)) { close.run(); return true; }
            // Refresh is ignored while anything is loading, which matches its disabled look.
            if (refresh(bounds).contains(mouseX, mouseY) && !loadingIndex && !loadingPage) { refresh(); return true; }
            // Back pops the most recent page without pushing the current one.
            if (back(bounds).contains(mouseX, mouseY) && !history.isEmpty()) { load(history.removeLast(), false, ""); return true; }
            HelpModalFrame.Rect sidebar = sidebar(bounds);
            if (sidebar.contains(mouseX, mouseY)) {
                // The rightmost 7 pixels of the sidebar act as the scrollbar; a click there starts
                // a drag and jumps the list at once.
                if (mouseX >= sidebar.right() - 7) { draggingPages = true; dragPages(sidebar, mouseY); }
                else {
                    // Uses the same row formula as the tooltip in render.
                    int idx = ((int) mouseY - sidebar.y() + pagesScroll.offset()) / pageStride(sidebar);
                    if (idx >= 0 && idx < pages.size()) load(pages.get(idx), true, "");
                }
            } else view.click(body(bounds), mouseX, mouseY, this::follow);
        }
        return true;
    }

    public boolean mouseScrolled(int screenWidth, int screenHeight, double mouseX, double mouseY, double amount, boolean horizontal) {
        HelpModalFrame.Rect bounds = HelpModalFrame.bounds(screenWidth, screenHeight, 1050, frame());
        // Each wheel unit moves the list 32 pixels, and a positive amount scrolls up. For example,
        // amount 1 gives scrollBy(-32).
        if (sidebar(bounds).contains(mouseX, mouseY)) pagesScroll.scrollBy((int) Math.round(-amount * 32));
        else if (body(bounds).contains(mouseX, mouseY)) view.scroll(amount, horizontal);
        return true;
    }

    public boolean mouseDragged(int screenWidth, int screenHeight, double mouseY) {
        HelpModalFrame.Rect bounds = HelpModalFrame.bounds(screenWidth, screenHeight, 1050, frame());
        // A drag moves the list only if it began in the scrollbar strip; otherwise it goes to the
        // body.
        if (draggingPages) dragPages(sidebar(bounds), mouseY); else view.drag(body(bounds), mouseY);
        return true;
    }

    private void dragPages(HelpModalFrame.Rect sidebar, double mouseY) {
        // Maps mouse y to a fraction with an 8-pixel inset at each end. For example, with sidebar
        // y 100 and height 216, a mouse at 208 gives (208 - 100 - 8) / 200 = 0.5.
        pagesScroll.scrollToFraction((mouseY - sidebar.y() - 8D) / Math.max(1, sidebar.height() - 16));
    }

    public boolean mouseReleased() { draggingPages = false; view.release(); return true; }

    public boolean keyPressed(int keyCode, Runnable close) {
        // Every key is reported as handled. F5 refreshes even while loading, unlike the button.
        // Arrow keys scroll one unit and page keys five, with positive values moving up; End jumps
        // to the bottom and Home to the top.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) close.run();
        else if (keyCode == GLFW.GLFW_KEY_F5) refresh();
        else if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !history.isEmpty()) load(history.removeLast(), false, "");
        else if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) view.scroll(keyCode == GLFW.GLFW_KEY_UP ? 1D : -1D, false);
        else if (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) view.scroll(keyCode == GLFW.GLFW_KEY_PAGE_UP ? 5D : -5D, false);
        else if (keyCode == GLFW.GLFW_KEY_HOME || keyCode == GLFW.GLFW_KEY_END) view.end(keyCode == GLFW.GLFW_KEY_END);
        return true;
    }

    @Override
    public void close() { closed = true; view.close(); }

    private HelpModalFrame.Rect sidebar(HelpModalFrame.Rect bounds) {
        if (appearance != null) return paintedRegion(bounds, appearance.layout().pages());
        // The width is a quarter of the window clamped to 60 to 190 pixels. For example, 600 gives
        // 150, and 1000 gives 250, which is clamped to 190.
        return new HelpModalFrame.Rect(bounds.x() + 10, bounds.y() + 57, Math.min(190, Math.max(60, bounds.width() / 4)), Math.max(1, bounds.height() - 83));
    }

    private HelpModalFrame.Rect body(HelpModalFrame.Rect bounds) {
        if (appearance != null) return paintedRegion(bounds, appearance.layout().body());
        HelpModalFrame.Rect sidebar = sidebar(bounds);
        // The body starts 12 pixels right of the sidebar, keeps a 10-pixel right margin and shares
        // the sidebar's height.
        return new HelpModalFrame.Rect(sidebar.right() + 12, sidebar.y(), Math.max(1, bounds.right() - sidebar.right() - 22), sidebar.height());
    }

    /**
     * Null when no appearance is set, and HelpModalFrame calls then receive that null.
     */
    private HelpModalAppearance frame() { return appearance == null ? null : appearance.frame(); }
    private int pageStride(HelpModalFrame.Rect sidebar) {
        // The textured row height follows the button's aspect ratio scaled to the sidebar width
        // minus 7, plus a 3-pixel gap. For example, with sidebar width 107 and a 100x20 button,
        // 100 * 20 / 100 = 20, giving stride 23.
        return appearance == null ? 24 : Math.max(1, Math.round((float) ((sidebar.width() - 7) * appearance.button().height()) / appearance.button().width())) + 3;
    }

    private HelpModalFrame.Rect paintedRegion(HelpModalFrame.Rect bounds, HelpModalAppearance.Region region) {
        return HelpModalFrame.region(bounds, frame(), region);
    }

    private HelpModalFrame.Rect refresh(HelpModalFrame.Rect bounds) {
        // The fixed refresh button sits 10 pixels in from the right edge, 65 pixels wide.
        return appearance == null ? new HelpModalFrame.Rect(bounds.right() - 75, bounds.y() + 31, 65, 20) : paintedRegion(bounds, appearance.layout().refresh());
    }

    private HelpModalFrame.Rect back(HelpModalFrame.Rect bounds) {
        // The fixed back button ends 5 pixels left of refresh: right - 128 + 48 = right - 80,
        // while refresh starts at right - 75.
        return appearance == null ? new HelpModalFrame.Rect(bounds.right() - 128, bounds.y() + 31, 48, 20) : paintedRegion(bounds, appearance.layout().back());
    }
    /** Complete physical texture layout for the documentation browser. */
    public record Layout(
            HelpModalAppearance.Region pages, HelpModalAppearance.Region body,
            HelpModalAppearance.Region pagesTitle, HelpModalAppearance.Region status,
            HelpModalAppearance.Region back, HelpModalAppearance.Region refresh,
            HelpModalAppearance.Region footer) {
        public Layout {
            // Every region is required to be non-null.
            for (HelpModalAppearance.Region region : List.of(pages, body, pagesTitle, status, back, refresh, footer))
                Objects.requireNonNull(region, "region");
        }
    }
    /**
     * Optional art for navigation and content.
     *
     * @param button ordinary page tab
     * @param actionButton Back/Refresh control
     * @param selectedButton active page tab
     */
    public record TextureAppearance(HelpModalAppearance frame, GuiTextureRegion button,
                                    GuiTextureRegion selectedButton, GuiTextureRegion actionButton, Layout layout) {
        /** @param button ordinary/navigation background */
        public TextureAppearance(HelpModalAppearance frame, GuiTextureRegion button, GuiTextureRegion selectedButton, Layout layout) {
            // This constructor reuses the page tab texture for the Back and Refresh controls.
            this(frame, button, selectedButton, button, layout);
        }
        public TextureAppearance {
            Objects.requireNonNull(frame, "frame"); Objects.requireNonNull(button, "button");
            Objects.requireNonNull(selectedButton, "selectedButton"); Objects.requireNonNull(actionButton, "actionButton");
            Objects.requireNonNull(layout, "layout");
            // Both tabs share dimensions because pageStride derives the row height from the
            // ordinary tab alone.
            if (button.width() != selectedButton.width() || button.height() != selectedButton.height())
                throw new IllegalArgumentException("Page button textures must share their dimensions");
        }
    }
    /** Screen text shown by the documentation browser. */
    public record Labels(Component title, Component pages, Component refresh, Component back,
                         Component loading, Component failed, Component offline, Component footer) {
        /**
         * English defaults, used by the two-argument constructor.
         */
        public static final Labels DEFAULT = new Labels(
                Component.literal("Documentation"), Component.literal("Pages"),
                Component.literal("Refresh"), Component.literal("Back"),
                Component.literal("Loading..."),
                Component.literal("Documentation unavailable. Check your connection and click Refresh to retry."),
                Component.literal("Offline: showing cached documentation"),
                Component.literal("Esc: close  |  F5: refresh  |  Shift+Wheel: scroll wide tables"));
    }
}
