/*
 * Browses documentation inside a modal by asking a DocumentationSource for a page index and then
 * for single pages, both asynchronously. Every reply is handed back to the client thread through
 * Minecraft.execute, and a reply is dropped if the modal has closed or if a newer request has
 * replaced it, which the generation counters track. The sidebar lists registered custom pages
 * first and then the source's pages. The body shows either the chosen custom page or the Markdown
 * view, and a bounded history stack lets Back return to earlier pages. Layout uses fixed pixel
 * offsets until a TextureAppearance is set, and after that it uses painted regions.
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

/// Modal documentation browser with a paged catalogue and a Markdown body.
public final class DocumentationModal implements AutoCloseable {
    private final DocumentationSource source;
    private final Consumer<URI> external;
    private final Labels labels;
    private final MarkdownView view;
    /**
     * Scroll state counts rows of custom pages and source pages together, with custom pages on
     * top.
     */
    private final ListScrollState pagesScroll = new ListScrollState();
    /**
     * Back stack of earlier pages, newest last; load trims it to 64 entries.
     */
    private final ArrayDeque<DocumentationSource.Page> history = new ArrayDeque<>();
    private List<DocumentationSource.Page> pages = List.of();
    /**
     * Null until the first index reply picks a page; the asset resolver passed to the view reads
     * it when a request is made.
     */
    private DocumentationSource.Page selected;
    private String error = "";
    /**
     * Fragment waiting to be jumped to; render applies it once the page has finished loading.
     */
    private String anchor = "";
    private boolean loadingIndex;
    private boolean loadingPage;
    /**
     * Combined offline flag for the status line, true when either the index or the current page
     * came back stale.
     */
    private boolean stale;
    /**
     * Staleness of the index alone, kept so each page load can combine it with its own flag again.
     */
    private boolean indexStale;
    private boolean draggingPages;
    private boolean closed;
    /**
     * Token of the latest page request; a reply carrying an older value is ignored.
     */
    private int generation;
    private int indexGeneration;
    private TextureAppearance appearance;
    private final java.util.List<CustomPage> customPages = new java.util.ArrayList<>();
    /**
     * Index into customPages of the custom page being shown, or -1 while a Markdown page is shown.
     */
    private int custom = -1;

    /// Texture-based appearance of the modal's frame and buttons.
    public record TextureAppearance(
            HelpModalAppearance frame,
            GuiTextureRegion button,
            GuiTextureRegion selectedButton,
            GuiTextureRegion actionButton,
            Layout layout
    ) {
        /**
         * Uses the page button texture for the action buttons as well.
         */
        public TextureAppearance(
                HelpModalAppearance frame,
                GuiTextureRegion button,
                GuiTextureRegion selectedButton,
                Layout layout
        ) {
            this(frame, button, selectedButton, button, layout);
        }

        /**
         * Page rows draw the normal or the selected texture in the same rectangle, and pageStride
         * measures only the normal one, so both must match in size.
         */
        public TextureAppearance {
            Objects.requireNonNull(frame, "frame");
            Objects.requireNonNull(button, "button");
            Objects.requireNonNull(selectedButton, "selectedButton");
            Objects.requireNonNull(actionButton, "actionButton");
            Objects.requireNonNull(layout, "layout");
            if (button.width() != selectedButton.width() || button.height() != selectedButton.height()) {
                throw new IllegalArgumentException("Page button textures must share their dimensions");
            }
        }
    }

    /// Regions of every painted documentation surface within the frame.
    public record Layout(
            HelpModalAppearance.Region pages,
            HelpModalAppearance.Region body,
            HelpModalAppearance.Region pagesTitle,
            HelpModalAppearance.Region status,
            HelpModalAppearance.Region back,
            HelpModalAppearance.Region refresh,
            HelpModalAppearance.Region footer
    ) {
        public Layout {
            for (var region : List.of(pages, body, pagesTitle, status, back, refresh, footer)) {
                Objects.requireNonNull(region, "region");
            }
        }
    }

    /**
     * Extra page supplied by the caller and listed above the source pages. It draws itself into
     * the body rectangle it receives, and the modal ignores the booleans returned by its input
     * methods.
     */
    public interface CustomPage {
        String title();

        void render(GuiGraphics graphics, Font font, int x, int y, int width, int height, HelpModalStyle style, int mouseX, int mouseY);

        default boolean mouseClicked(int x, int y, int width, int height, double mouseX, double mouseY, int button) { return false; }
        default boolean mouseScrolled(int x, int y, int width, int height, double mouseX, double mouseY, double amount) { return false; }
        /**
         * Called each time the row is selected, before its next render.
         */
        default void opened() {}
    }

    /// Localised labels used by the reusable documentation modal.
    public record Labels(
            Component title,
            Component pages,
            Component refresh,
            Component back,
            Component loading,
            Component failed,
            Component offline,
            Component footer
    ) {
        /**
         * Default labels built from translation keys; they are resolved when displayed.
         */
        public static final Labels DEFAULT = new Labels(
                Component.translatable("gadgetsngizmos.text.documentation"),
                Component.translatable("gadgetsngizmos.text.pages"),
                Component.translatable("gadgetsngizmos.text.refresh"),
                Component.translatable("gadgetsngizmos.text.back"),
                Component.translatable("gadgetsngizmos.text.loading"),
                Component.translatable("gadgetsngizmos.text.documentation_unavailable_check_your_connection_and_click_refresh_to_retry"),
                Component.translatable("gadgetsngizmos.text.offline_showing_cached_documentation"),
                Component.translatable("gadgetsngizmos.text.esc_close_f5_refresh_shift_wheel_scroll_wide_tables")
        );
    }

    public DocumentationModal(DocumentationSource source, Consumer<URI> external) {
        this(source, external, Labels.DEFAULT);
    }

    /**
     * Starts loading the index at once, so the modal fills in as replies arrive.
     */
    public DocumentationModal(DocumentationSource source, Consumer<URI> external, Labels labels) {
        this.source = Objects.requireNonNull(source);
        this.external = Objects.requireNonNull(external);
        this.labels = Objects.requireNonNull(labels);
        // The lambda reads selected each time it runs, so asset links resolve against whichever
        // page is current at that moment.
        this.view = new MarkdownView(target -> source.assetUri(selected, target), source::loadAsset);
        refresh();
    }

    /**
     * Row order follows registration order, and the same page may be added more than once.
     */
    public DocumentationModal withPage(CustomPage page) { customPages.add(Objects.requireNonNull(page)); return this; }
    /**
     * Selects the first matching registered page and does nothing if the page was never added.
     */
    public DocumentationModal openPage(CustomPage page) { int idx = customPages.indexOf(page); if (idx >= 0) selectRow(idx); return this; }
    /**
     * Passing null goes back to the fixed pixel layout.
     */
    public DocumentationModal withAppearance(TextureAppearance appearance) { this.appearance = appearance; return this; }

    public void refresh() {
        if (closed) {
            return;
        }
        // Claims a new index token; the reply to any earlier refresh that is still pending will
        // then be discarded.
        var request = ++indexGeneration;
        loadingIndex = true;
        error = "";
        source.pages().whenComplete((index, failure) -> Minecraft.getInstance().execute(() -> {
            // Drops replies that arrive after close or after a newer refresh.
            if (closed || request != indexGeneration) {
                return;
            }
            loadingIndex = false;
            if (failure != null) {
                error = labels.failed().getString();
                return;
            }
            pages = index.pages();
            stale = index.stale();
            indexStale = index.stale();
            // The first load prefers the page with id "Home". Later loads keep the same page id
            // when it still exists. Either way the fallback is the first page, or null when the
            // index is empty. Example: if "Setup" was selected and the new index lacks it, the
            // first page is loaded.
            var next = selected == null
                    ? pages.stream().filter(page -> page.id().equals("Home")).findFirst()
                    .orElse(pages.isEmpty() ? null : pages.getFirst())
                    : pages.stream().filter(page -> page.id().equals(selected.id())).findFirst()
                    .orElse(pages.isEmpty() ? null : pages.getFirst());
            // load resets custom to -1, so the value is saved and restored to keep an open custom
            // page on screen while its Markdown reloads behind it.
            var keep = custom;
            if (next != null) {
                // remember is false, so a refresh never adds to history.
                load(next, false, "");
                custom = keep;
            } else {
                error = labels.failed().getString();
            }
        }));
    }

    private void load(DocumentationSource.Page page, boolean remember, String anchor) {
        if (closed) {
            return;
        }
        custom = -1;
        // Records the outgoing page only for user navigation to a different id; reloading the same
        // page leaves history unchanged.
        if (remember && selected != null && !selected.id().equals(page.id())) {
            history.addLast(selected);
        }
        while (history.size() > 64) {
            history.removeFirst();
        }
        // The body is blanked only when the page changes. Reloading the same page keeps the old
        // content on screen until the new content arrives.
        var switching = selected == null || !selected.id().equals(page.id());
        selected = page;
        this.anchor = anchor;
        error = "";
        loadingPage = true;
        if (switching) {
            view.document(new MarkdownDocument(java.util.List.of()));
        }
        var request = ++generation;
        source.load(page).whenComplete((content, failure) -> Minecraft.getInstance().execute(() -> {
            if (closed || request != generation) {
                return;
            }
            loadingPage = false;
            if (failure != null) {
                error = labels.failed().getString();
                return;
            }
            stale = indexStale || content.stale();
            view.document(content.document());
            // A page taken from history may no longer be in the current index, giving -1, so no
            // scrolling happens. Otherwise the row is offset past the custom pages.
            var idx = pages.indexOf(page);
            if (idx >= 0) {
                pagesScroll.ensureVisible(idx + customPages.size());
            }
        }));
    }

    /**
     * Resolves a clicked link relative to the selected page; targets that cannot be parsed are
     * ignored.
     */
    private void follow(String target) {
        if (selected == null || target.isBlank()) {
            return;
        }
        final URI uri;
        try {
            uri = source.linkUri(selected, target);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // Matches an index page by scheme, host and path only, so a query string does not prevent
        // a match and the fragment is used as the jump target.
        for (var page : pages) {
            if (Objects.equals(page.uri().getScheme(), uri.getScheme())
                    && Objects.equals(page.uri().getHost(), uri.getHost())
                    && page.uri().getPath().equals(uri.getPath())) {
                var fragment = uri.getRawFragment() == null ? "" : uri.getRawFragment();
                // A link to the current page scrolls to the fragment in place, while a link to
                // another page loads it and records the current page for Back.
                if (page.id().equals(selected.id())) {
                    view.jump(fragment);
                } else {
                    load(page, true, fragment);
                }
                return;
            }
        }
        // Links outside the index are passed on only when they are web URIs; all others are
        // dropped.
        if (RemoteResources.isWebUri(uri)) {
            external.accept(uri);
        }
    }

    /// Renders the modal, its page list and the selected page.
    public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY, HelpModalStyle style) {
        // Bounds are recomputed every frame from the screen size with the same call the mouse
        // handlers use, so drawing and hit tests stay aligned after a resize.
        var bounds = HelpModalFrame.bounds(width, height, 1050, frame());
        var sidebar = sidebar(bounds);
        var body = body(bounds);
        var stride = pageStride(sidebar);
        // Reconfigured every frame because the row count and row height change with the index, the
        // custom pages and the appearance.
        pagesScroll.configure(rows(), stride, sidebar.height());
        HelpModalFrame.render(graphics, font, width, height, bounds, labels.title(), style, mouseX, mouseY, frame());
        UiRegions.mark(graphics, "pages", sidebar.x(), sidebar.y(), sidebar.width(), sidebar.height());
        UiRegions.mark(graphics, "body", body.x(), body.y(), body.width(), body.height());
        var backButton = back(bounds);
        UiRegions.mark(graphics, "back", backButton.x(), backButton.y(), backButton.width(), backButton.height());
        var refreshButton = refresh(bounds);
        UiRegions.mark(graphics, "refresh", refreshButton.x(), refreshButton.y(), refreshButton.width(), refreshButton.height());
        // Back is enabled only when history exists, and Refresh is disabled while the index or a
        // page is loading.
        button(graphics, font, back(bounds), labels.back(), !history.isEmpty(), mouseX, mouseY, style);
        button(graphics, font, refresh(bounds), labels.refresh(), !loadingIndex && !loadingPage, mouseX, mouseY, style);
        if (appearance == null) {
            graphics.drawString(font, labels.pages(), bounds.x() + 10, bounds.y() + 37, style.accent(), false);
        } else {
            HelpModalFrame.text(
                    graphics,
                    font,
                    labels.pages(),
                    paintedRegion(bounds, appearance.layout().pagesTitle()),
                    style.accent(),
                    false
            );
        }
        if (appearance == null) {
            graphics.fill(sidebar.right() + 3, sidebar.y() - 4, sidebar.right() + 4, sidebar.bottom(), style.border());
        }
        // The clip leaves out the rightmost strip of the sidebar, the area that mouseClicked
        // treats as the scrollbar drag zone.
        try (var ignored = GuiPoseScissor.push(graphics, sidebar.x(), sidebar.y(), sidebar.right() - 6, sidebar.bottom())) {
        // Starts at the first visible row and stops as soon as a row's top falls below the
        // sidebar.
        for (var idx = pagesScroll.firstVisibleIndex(); idx < rows(); idx++) {
            var y = sidebar.y() + pagesScroll.rowOffset(idx);
            if (y >= sidebar.bottom()) {
                break;
            }
            var rowTitle = rowTitle(idx);
            var current = currentRow(idx);
            UiRegions.mark(graphics, "page/" + UiRegions.slug(rowTitle), sidebar.x(), y, sidebar.width() - 7, stride - 3);
            var hover = sidebar.contains(mouseX, mouseY) && mouseY >= y && mouseY < y + stride - 1;
            if (appearance != null) {
                HelpModalFrame.texture(graphics,
                        current ? appearance.selectedButton() : appearance.button(),
                        new HelpModalFrame.Rect(sidebar.x(), y, sidebar.width() - 7, stride - 3));
                if (hover) {
                    graphics.fill(sidebar.x() + 2, y + 2,
                            sidebar.right() - 9, y + stride - 5,
                            0x18FFFFFF);
                }
            } else if (current || hover) {
                // The fallback highlight is 23 pixels tall, one less than the fixed stride of 24,
                // which leaves a gap between rows.
                graphics.fill(sidebar.x(), y, sidebar.right() - 7, y + 23,
                        current ? style.border() : style.panel());
            }
            var color = current ? style.accent() : style.text();
            if (appearance == null) {
                graphics.drawString(font,
                        font.plainSubstrByWidth(rowTitle, Math.max(1, sidebar.width() - 15)),
                        sidebar.x() + 4, y + 7, color, false);
            } else {
                HelpModalFrame.text(graphics, font, Component.literal(rowTitle),
                        new HelpModalFrame.Rect(sidebar.x() + 4, y + 3,
                                Math.max(1, sidebar.width() - 20),
                                Math.max(1, stride - 9)),
                        color, false);
            }
        }
        }
        HelpModalFrame.scrollbar(graphics, sidebar, pagesScroll, style);
        // A selected custom page replaces the Markdown view in the body.
        if (custom >= 0) { var selectedCustom = customPages.get(custom); selectedCustom.render(graphics, font, body.x(), body.y(), body.width(), body.height(), style, mouseX, mouseY); } else view.render(graphics, font, body, style, mouseX, mouseY);
        // The jump waits until loading has finished so that it targets the new document and not
        // the blank placeholder, and it is cleared so it runs once.
        if (!loadingPage && !anchor.isEmpty()) {
            view.jump(anchor);
            anchor = "";
        }
        // Status shows the first of these that applies: custom page title, error, loading, offline
        // notice, then the current page title.
        var status = custom >= 0 ? Component.literal(customPages.get(custom).title()) : !error.isEmpty() ? Component.literal(error)
                : loadingPage || loadingIndex ? labels.loading()
                : stale ? labels.offline()
                : selected == null ? Component.empty() : Component.literal(selected.title());
        var statusBounds = appearance == null
                ? new HelpModalFrame.Rect(body.x(), bounds.y() + 31,
                        Math.max(1, back(bounds).x() - body.x() - 8), 20)
                : paintedRegion(bounds, appearance.layout().status());
        // Status text is skipped when the area is 25 pixels wide or narrower.
        if (statusBounds.width() > 25) {
            if (appearance == null) {
                graphics.drawString(font, font.plainSubstrByWidth(status.getString(), statusBounds.width()), statusBounds.x(), statusBounds.y() + 6, style.muted(), false);
            } else {
                HelpModalFrame.text(graphics, font, status, statusBounds, style.muted(), false);
            }
        }
        // The full failure message is shown in the body only when no page has ever been selected;
        // otherwise the status line carries the error.
        if (custom < 0 && !error.isEmpty() && selected == null) {
            graphics.drawWordWrap(font, labels.failed(), body.x() + 6, body.y() + 6, Math.max(1, body.width() - 12), style.text());
        }
        if (appearance == null) {
            graphics.drawString(font, font.plainSubstrByWidth(labels.footer().getString(), Math.max(1, bounds.width() - 20)), bounds.x() + 10, bounds.bottom() - 15, style.muted(), false);
        } else {
            HelpModalFrame.text(graphics, font, labels.footer(),
                    paintedRegion(bounds, appearance.layout().footer()),
                    frame().footerColor(), false);
        }
        if (sidebar.contains(mouseX, mouseY)) {
            // Uses the same row formula as mouseClicked, so the tooltip names the row a click
            // would select.
            var idx = (mouseY - sidebar.y() + pagesScroll.offset()) / stride;
            if (idx >= 0 && idx < rows()) {
                graphics.renderTooltip(font, Component.literal(rowTitle(idx)), mouseX, mouseY);
            }
        }
    }

    /**
     * Disabled buttons never show a hover highlight; with textures they are also darkened and
     * their label is muted.
     */
    private void button(GuiGraphics graphics, Font font, HelpModalFrame.Rect rect, Component label, boolean enabled, double mouseX, double mouseY, HelpModalStyle style) {
        var hovered = enabled && rect.contains(mouseX, mouseY);
        if (appearance == null) {
            graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), hovered ? style.border() : style.panel());
        } else {
            HelpModalFrame.texture(graphics, appearance.actionButton(), rect);
            if (hovered) {
                graphics.fill(rect.x() + 1, rect.y() + 1,
                        rect.right() - 1, rect.bottom() - 1,
                        0x22FFFFFF);
            }
            if (!enabled) {
                graphics.fill(rect.x() + 2, rect.y() + 2,
                        rect.right() - 2, rect.bottom() - 2,
                        0x55000000);
            }
        }
        if (appearance == null) {
            graphics.drawCenteredString(font, label, rect.x() + rect.width() / 2, rect.y() + 5, enabled ? style.text() : style.muted());
        } else {
            HelpModalFrame.text(graphics, font, label,
                    new HelpModalFrame.Rect(rect.x() + 3, rect.y() + 2,
                            Math.max(1, rect.width() - 9), Math.max(1, rect.height() - 4)),
                    enabled ? style.text() : style.muted(), true);
        }
    }

    /// Handles the buttons, page selection, sidebar dragging and links.
    public boolean mouseClicked(int width, int height, double mouseX, double mouseY, int button, Runnable close) {
        var bounds = HelpModalFrame.bounds(width, height, 1050, frame());
        if (button != 0) return true;
        if (HelpModalFrame.close(bounds, frame()).contains(mouseX, mouseY)) {
            close.run();
            return true;
        }
        if (refresh(bounds).contains(mouseX, mouseY) && !loadingIndex && !loadingPage) {
            refresh();
            return true;
        }
        if (back(bounds).contains(mouseX, mouseY) && !history.isEmpty()) {
            load(history.removeLast(), false, "");
            return true;
        }
        var sidebar = sidebar(bounds);
        if (sidebar.contains(mouseX, mouseY)) {
            // A press in the rightmost 7 pixels of the sidebar starts a scrollbar drag that
            // continues in mouseDragged until release.
            if (mouseX >= sidebar.right() - 7) {
                draggingPages = true;
                dragPages(sidebar, mouseY);
            } else {
                // Row index = (distance below the sidebar top + scroll offset) / stride. Example:
                // stride 24, offset 30, click 20 pixels down gives 50 / 24 = 2, the third row.
                var idx = ((int) mouseY - sidebar.y() + pagesScroll.offset()) / pageStride(sidebar);
                if (idx >= 0 && idx < rows()) selectRow(idx);
            }
        } else if (custom >= 0) { var selectedCustom = customPages.get(custom); var clipped = body(bounds); selectedCustom.mouseClicked(clipped.x(), clipped.y(), clipped.width(), clipped.height(), mouseX, mouseY, button); }
        else view.click(body(bounds), mouseX, mouseY, this::follow);
        return true;
    }

    /// Scrolls the paged list or selected documentation views.
    public boolean mouseScrolled(int width, int height, double mouseX, double mouseY, double amount, boolean horizontal) {
        var bounds = HelpModalFrame.bounds(width, height, 1050, frame());
        // Each wheel step moves the sidebar 32 pixels, with the sign flipped so that a positive
        // amount scrolls toward the top; horizontal scrolling is not applied to the sidebar.
        if (sidebar(bounds).contains(mouseX, mouseY)) pagesScroll.scrollBy((int) Math.round(-amount * 32));
        else if (body(bounds).contains(mouseX, mouseY)) { var clipped = body(bounds); if (custom >= 0) { var selectedCustom = customPages.get(custom); selectedCustom.mouseScrolled(clipped.x(), clipped.y(), clipped.width(), clipped.height(), mouseX, mouseY, amount); } else view.scroll(amount, horizontal); }
        return true;
    }

    /// Drags the page list scrollbar or the body view.
    public boolean mouseDragged(int width, int height, double mouseY) { var bounds = HelpModalFrame.bounds(width, height, 1050, frame()); if (draggingPages) dragPages(sidebar(bounds), mouseY); else view.drag(body(bounds), mouseY); return true; }
    /**
     * Maps the pointer to a fraction with 8 pixels of inset at both ends. Example: top 100 and
     * height 216 put a pointer at 208 at (208 - 100 - 8) / 200 = 0.5.
     */
    private void dragPages(HelpModalFrame.Rect sidebar, double mouseY) { pagesScroll.scrollToFraction((mouseY - sidebar.y() - 8d) / Math.max(1, sidebar.height() - 16)); }
    public boolean mouseReleased() { draggingPages = false; view.release(); return true; }

    /**
     * Arrow keys scroll one step and Page Up/Down five. Home and End jump to either end. F5
     * refreshes even while loading, whereas the Refresh button is disabled during loading.
     */
    public boolean keyPressed(int key, Runnable close) {
        if (key == GLFW.GLFW_KEY_ESCAPE) close.run();
        else if (key == GLFW.GLFW_KEY_F5) refresh();
        else if (key == GLFW.GLFW_KEY_BACKSPACE && !history.isEmpty()) load(history.removeLast(), false, "");
        else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_PAGE_UP) view.scroll(key == GLFW.GLFW_KEY_UP ? 1 : 5, false);
        else if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_PAGE_DOWN) view.scroll(key == GLFW.GLFW_KEY_DOWN ? -1 : -5, false);
        else if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) view.end(key == GLFW.GLFW_KEY_END);
        return true;
    }

    @Override
    public void close() {
        // Once closed, refresh and load do nothing and pending replies are discarded.
        closed = true;
        view.close();
    }

    private int rows() { return customPages.size() + pages.size(); }
    /**
     * Rows below customPages.size() are custom pages and later rows map into pages. Example: with
     * 2 custom pages, row 3 is pages.get(1).
     */
    private String rowTitle(int row) { return row < customPages.size() ? customPages.get(row).title() : pages.get(row - customPages.size()).title(); }
    private boolean currentRow(int row) { if (row < customPages.size()) return custom == row; return custom < 0 && selected != null && selected.id().equals(pages.get(row - customPages.size()).id()); }
    /**
     * Choosing a source page goes through load with remember set, so it adds to history; choosing
     * a custom page does not.
     */
    private void selectRow(int row) { if (row < customPages.size()) { custom = row; customPages.get(row).opened(); } else load(pages.get(row - customPages.size()), true, ""); }
    private HelpModalFrame.Rect sidebar(HelpModalFrame.Rect bounds) {
        if (appearance != null) return paintedRegion(bounds, appearance.layout().pages());
        // Fallback sidebar width is a quarter of the frame, clamped to between 60 and 190.
        // Example: a frame 600 wide gives 150.
        return new HelpModalFrame.Rect(
                bounds.x() + 10,
                bounds.y() + 57,
                Math.min(190, Math.max(60, bounds.width() / 4)),
                Math.max(1, bounds.height() - 83)
        );
    }

    private HelpModalFrame.Rect body(HelpModalFrame.Rect bounds) {
        if (appearance != null) {
            return paintedRegion(bounds, appearance.layout().body());
        }
        var sidebar = sidebar(bounds);
        // Fallback body fills the rest of the frame to the right of the sidebar, with a 12 pixel
        // gap and the same top and height.
        return new HelpModalFrame.Rect(
                sidebar.right() + 12,
                sidebar.y(),
                Math.max(1, bounds.right() - sidebar.right() - 22),
                sidebar.height()
        );
    }

    private HelpModalAppearance frame() {
        // Null without an appearance; the result is passed straight to the HelpModalFrame calls.
        return appearance == null ? null : appearance.frame();
    }

    private int pageStride(HelpModalFrame.Rect sidebar) {
        if (appearance == null) {
            return 24;
        }
        var width = sidebar.width() - 7;
        // Row height scales the button texture's aspect ratio to the row width, then adds 3 pixels
        // of spacing. Example: a sidebar 207 wide gives width 200, and a 100 by 20 button then
        // gives 40 + 3 = 43.
        return Math.max(1, Math.round(width * appearance.button().height()
                / (float) appearance.button().width())) + 3;
    }

    private HelpModalFrame.Rect paintedRegion(
            HelpModalFrame.Rect bounds,
            HelpModalAppearance.Region region
    ) {
        return HelpModalFrame.region(bounds, frame(), region);
    }

    private HelpModalFrame.Rect refresh(HelpModalFrame.Rect bounds) {
        return appearance == null
                ? new HelpModalFrame.Rect(bounds.right() - 75, bounds.y() + 31, 65, 20)
                : paintedRegion(bounds, appearance.layout().refresh());
    }

    private HelpModalFrame.Rect back(HelpModalFrame.Rect bounds) {
        // Fallback Back button ends 80 pixels from the right edge, leaving 5 pixels before
        // Refresh, which ends 10 pixels from the edge.
        return appearance == null
                ? new HelpModalFrame.Rect(bounds.right() - 128, bounds.y() + 31, 48, 20)
                : paintedRegion(bounds, appearance.layout().back());
    }
}
