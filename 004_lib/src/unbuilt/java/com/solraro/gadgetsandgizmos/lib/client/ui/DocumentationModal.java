/*
 * Shows a documentation browser. refresh() fetches the page index and picks a page, and load()
 * fetches that page's markdown into the MarkdownView. Both async results are applied on the client
 * thread and dropped if the modal has closed or a newer request has started, which the two
 * generation counters track. Every input method rebuilds the same layout rectangles from the
 * screen size, using fixed offsets or TextureAppearance regions, so clicks hit what render drew.
 * Link clicks go through follow(), which jumps within the page, loads another indexed page with
 * back history, or passes web URIs to the external consumer.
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

/** Documentation browser with a page sidebar that falls back to cached content when offline. */
public final class DocumentationModal implements AutoCloseable {
	private final DocumentationSource source;
	private final Consumer<URI> external;
	private final Labels labels;
	private final MarkdownView view;
	private final ListScrollState pagesScroll = new ListScrollState();
	/**
	 * Back stack of earlier pages, capped at 64 entries; the oldest entries are dropped first.
	 */
	private final ArrayDeque<DocumentationSource.Page> history = new ArrayDeque<>();
	private List<DocumentationSource.Page> pages = List.of();
	private DocumentationSource.Page selected;
	private String error = "";
	/**
	 * Fragment to jump to once the pending page finishes loading; render applies it once and then
	 * resets it to empty.
	 */
	private String anchor = "";
	private boolean loadingIndex;
	private boolean loadingPage;
	private boolean stale;
	/**
	 * Remembers whether the index came from cache, so a fresh page load cannot clear the offline
	 * status the index set.
	 */
	private boolean indexStale;
	private boolean draggingPages;
	private boolean closed;
	private TextureAppearance appearance;
	/**
	 * Request numbers for page and index loads; a callback whose number no longer matches belongs
	 * to a superseded request and is ignored.
	 */
	private int generation;
	private int indexGeneration;

	public DocumentationModal(DocumentationSource source, Consumer<URI> external) {
		this(source, external, Labels.DEFAULT);
	}

	public DocumentationModal(DocumentationSource source, Consumer<URI> external, Labels labels) {
		this.source = Objects.requireNonNull(source);
		this.external = Objects.requireNonNull(external);
		this.labels = Objects.requireNonNull(labels);
		// The lambda reads selected each time it is called, so asset targets resolve against the
		// page shown at that moment.
		this.view = new MarkdownView(target -> source.assetUri(selected, target), source::loadAsset);
		refresh();
	}

	/** Renders the modal with the given textures instead of flat fills. */
	public DocumentationModal withAppearance(TextureAppearance appearance) {
		this.appearance = appearance;
		return this;
	}

	public void refresh() {
		if (closed) return;
		// Incrementing here makes any earlier outstanding index result see a mismatched number and
		// return without effect.
		int request = ++indexGeneration;
		loadingIndex = true;
		error = "";
		// The completion may run off the client thread, so all state changes are queued through
		// Minecraft.execute.
		source.pages().whenComplete((index, failure) -> Minecraft.getInstance().execute(() -> {
			if (closed || request != indexGeneration) return;
			loadingIndex = false;
			if (failure != null) {
				error = labels.failed().getString();
				return;
			}
			pages = index.pages();
			stale = index.stale();
			indexStale = index.stale();
			// With nothing selected, prefers the page whose id is "Home", else the first page.
			// Otherwise it keeps the current id, taking the refreshed Page object, or falls back
			// to the first page. It is null only when the index is empty, and that case is
			// reported as a failure.
			var next = selected == null
					? pages.stream().filter(page -> page.id().equals("Home")).findFirst()
					.orElse(pages.isEmpty() ? null : pages.getFirst())
					: pages.stream().filter(page -> page.id().equals(selected.id())).findFirst().orElse(pages.isEmpty() ? null : pages.getFirst());
			if (next != null) load(next, false, "");
			else error = labels.failed().getString();
		}));
	}

	private void load(DocumentationSource.Page page, boolean remember, String anchor) {
		if (closed) return;
		// Only forward navigation passes remember; back and refresh pass false, so going back
		// never pushes the page being left.
		if (remember && selected != null && !selected.id().equals(page.id())) history.addLast(selected);
		while (history.size() > 64) history.removeFirst();
		// The view is cleared only when the page id changes, so reloading the same page keeps the
		// old content visible until the new content arrives.
		boolean switching = selected == null || !selected.id().equals(page.id());
		selected = page;
		this.anchor = anchor;
		error = "";
		loadingPage = true;
		if (switching) view.document(new MarkdownDocument(List.of()));
		int request = ++generation;
		source.load(page).whenComplete((content, failure) -> Minecraft.getInstance().execute(() -> {
			if (closed || request != generation) return;
			loadingPage = false;
			if (failure != null) {
				error = labels.failed().getString();
				return;
			}
			// The offline status stays set if either the index or this page came from cache.
			stale = indexStale || content.stale();
			view.document(content.document());
			// Scrolls the sidebar so the loaded page's row is visible; pages missing from the
			// index give -1 and are skipped.
			int idx = pages.indexOf(page);
			if (idx >= 0) pagesScroll.ensureVisible(idx);
		}));
	}

	private void follow(String target) {
		if (selected == null || target.isBlank()) return;
		java.net.URI uri;
		try {
			// Malformed targets make linkUri throw; such clicks do nothing.
			uri = source.linkUri(selected, target);
		} catch (IllegalArgumentException ex) {
			return;
		}
		// Matches indexed pages by scheme, host and path only, ignoring query and fragment; the
		// first match wins.
		for (var page : pages) if (Objects.equals(page.uri().getScheme(), uri.getScheme())
				&& Objects.equals(page.uri().getHost(), uri.getHost())
				&& page.uri().getPath().equals(uri.getPath())) {
			String fragment = uri.getRawFragment() == null ? "" : uri.getRawFragment();
			// A link to the current page only scrolls to the fragment and adds no history entry.
			if (page.id().equals(selected.id())) view.jump(fragment);
			else load(page, true, fragment);
			return;
		}
		// Links that match no page and are not web URIs are dropped.
		if (RemoteResources.isWebUri(uri)) external.accept(uri);
	}

	public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY, HelpModalStyle style) {
		var bounds = HelpModalFrame.bounds(width, height, 1050, frame());
		var sidebar = sidebar(bounds);
		var body = body(bounds);
		int stride = pageStride(sidebar);
		// Reconfigured every frame because the page count and the sidebar size can change between
		// frames.
		pagesScroll.configure(pages.size(), stride, sidebar.height());
		HelpModalFrame.render(graphics, font, width, height, bounds, labels.title(), style, mouseX, mouseY, frame());
		button(graphics, font, back(bounds), labels.back(), !history.isEmpty(), mouseX, mouseY, style);
		button(graphics, font, refresh(bounds), labels.refresh(), !loadingIndex && !loadingPage, mouseX, mouseY, style);
		if (appearance == null) graphics.drawString(font, labels.pages(), bounds.x() + 10, bounds.y() + 37, style.accent(), false);
		else HelpModalFrame.text(graphics, font, labels.pages(), paintedRegion(bounds, appearance.layout().pagesTitle()), style.accent(), false);
		if (appearance == null) graphics.fill(sidebar.right() + 3, sidebar.y() - 4, sidebar.right() + 4, sidebar.bottom(), style.border());
		// The clip stops 6 pixels short of the sidebar's right edge, leaving that strip for the
		// scrollbar.
		try (var clip = GuiPoseScissor.push(graphics, sidebar.x(), sidebar.y(), sidebar.right() - 6, sidebar.bottom())) {
			// Draws only rows from the first visible one until a row would start below the
			// sidebar.
			for (int idx = pagesScroll.firstVisibleIndex(); idx < pages.size(); idx++) {
				int y = sidebar.y() + pagesScroll.rowOffset(idx);
				if (y >= sidebar.bottom()) break;
				var page = pages.get(idx);
				boolean current = selected != null && selected.id().equals(page.id());
				// The last pixel row of each stride is a gap that counts as no hover.
				boolean hover = sidebar.contains(mouseX, mouseY) && mouseY >= y && mouseY < y + stride - 1;
				if (appearance != null) {
					HelpModalFrame.texture(graphics, current ? appearance.selectedButton() : appearance.button(),
							new HelpModalFrame.Rect(sidebar.x(), y, sidebar.width() - 7, stride - 3));
					if (hover) graphics.fill(sidebar.x() + 2, y + 2, sidebar.right() - 9, y + stride - 5, 0x18ffffff);
				} else if (current || hover) graphics.fill(sidebar.x(), y, sidebar.right() - 7, y + 23, current ? style.border() : style.panel());
				int color = current ? style.accent() : style.text();
				if (appearance == null) graphics.drawString(font, font.plainSubstrByWidth(page.title(), Math.max(1, sidebar.width() - 15)), sidebar.x() + 4, y + 7, color, false);
				else HelpModalFrame.text(graphics, font, Component.literal(page.title()),
						new HelpModalFrame.Rect(sidebar.x() + 4, y + 3, Math.max(1, sidebar.width() - 20), Math.max(1, stride - 9)), color, false);
			}
		}
		HelpModalFrame.scrollbar(graphics, sidebar, pagesScroll, style);
		view.render(graphics, font, body, style, mouseX, mouseY);
		// The pending anchor runs only after loading ends and after this frame's view.render;
		// clearing it makes the jump happen once.
		if (!loadingPage && !anchor.isEmpty()) { view.jump(anchor); anchor = ""; }
		// Status priority: error, then loading, then offline, then the selected page title.
		Component status = !error.isEmpty() ? Component.literal(error)
				: loadingPage || loadingIndex ? labels.loading()
				: stale ? labels.offline()
				: selected == null ? Component.empty() : Component.literal(selected.title());
		var statusBounds = appearance == null
				? new HelpModalFrame.Rect(body.x(), bounds.y() + 31, Math.max(1, back(bounds).x() - body.x() - 8), 20)
				: paintedRegion(bounds, appearance.layout().status());
		// The status is skipped when its area is 25 pixels wide or less.
		if (statusBounds.width() > 25) {
			if (appearance == null) graphics.drawString(font, font.plainSubstrByWidth(status.getString(), statusBounds.width()),
					statusBounds.x(), statusBounds.y() + 6, style.muted(), false);
			else HelpModalFrame.text(graphics, font, status, statusBounds, style.muted(), false);
		}
		// The body shows the failure text only when no page was ever selected; otherwise the old
		// content stays and the status line carries the error.
		if (!error.isEmpty() && selected == null) graphics.drawWordWrap(font, labels.failed(), body.x() + 6, body.y() + 6, Math.max(1, body.width() - 12), style.text());
		if (appearance == null) graphics.drawString(font, font.plainSubstrByWidth(labels.footer().getString(), Math.max(1, bounds.width() - 20)), bounds.x() + 10, bounds.bottom() - 15, style.muted(), false);
		else HelpModalFrame.text(graphics, font, labels.footer(), paintedRegion(bounds, appearance.layout().footer()),
				appearance.frame().footerColor(), false);
		if (sidebar.contains(mouseX, mouseY)) {
			// The row is found by integer division of the scrolled y: with sidebar y 57, offset
			// 30, stride 24 and mouse y 100, (100-57+30)/24 = 3.
			int idx = ((int) mouseY - sidebar.y() + pagesScroll.offset()) / pageStride(sidebar);
			if (idx >= 0 && idx < pages.size()) graphics.renderTooltip(font, Component.literal(pages.get(idx).title()), mouseX, mouseY);
		}
	}

	private void button(GuiGraphics graphics, Font font, HelpModalFrame.Rect rect, Component label, boolean enabled, double mouseX, double mouseY, HelpModalStyle style) {
		boolean hovered = enabled && rect.contains(mouseX, mouseY);
		if (appearance == null) {
			graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), hovered ? style.border() : style.panel());
		} else {
			HelpModalFrame.texture(graphics, appearance.actionButton(), rect);
			if (hovered) graphics.fill(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.bottom() - 1, 0x22ffffff);
			if (!enabled) graphics.fill(rect.x() + 2, rect.y() + 2, rect.right() - 2, rect.bottom() - 2, 0x55000000);
		}
		if (appearance == null) {
			graphics.drawCenteredString(font, label, rect.x() + rect.width() / 2, rect.y() + 5, enabled ? style.text() : style.muted());
		} else {
			HelpModalFrame.text(graphics, font, label,
					new HelpModalFrame.Rect(rect.x() + 3, rect.y() + 2, Math.max(1, rect.width() - 9),
							Math.max(1, rect.height() - 4)), enabled ? style.text() : style.muted(), true);
		}
	}

	/**
	 * Always returns true, so the modal consumes every click; buttons other than the left button
	 * do nothing. Checks run in order: close, refresh, back, sidebar, body.
	 */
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
			// The rightmost 7 pixels of the sidebar are the scrollbar; pressing there starts a
			// scrollbar drag instead of selecting a page.
			if (mouseX >= sidebar.right() - 7) {
				draggingPages = true;
				dragPages(sidebar, mouseY);
			} else {
				int idx = ((int) mouseY - sidebar.y() + pagesScroll.offset()) / pageStride(sidebar);
				if (idx >= 0 && idx < pages.size()) load(pages.get(idx), true, "");
			}
		} else {
			// Every click outside the sidebar, including clicks on the frame, is passed to the
			// view with the body rectangle.
			view.click(body(bounds), mouseX, mouseY, this::follow);
		}
		return true;
	}

	public boolean mouseScrolled(int width, int height, double mouseX, double mouseY, double amount, boolean horizontal) {
		var bounds = HelpModalFrame.bounds(width, height, 1050, frame());
		// 32 pixels per wheel notch, negated: an amount of 1 scrolls the list up by 32.
		if (sidebar(bounds).contains(mouseX, mouseY)) pagesScroll.scrollBy((int) Math.round(-amount * 32));
		else if (body(bounds).contains(mouseX, mouseY)) view.scroll(amount, horizontal);
		return true;
	}

	public boolean mouseDragged(int width, int height, double mouseY) {
		var bounds = HelpModalFrame.bounds(width, height, 1050, frame());
		// Without a sidebar drag, drags go to the view's own scrolling.
		if (draggingPages) dragPages(sidebar(bounds), mouseY);
		else view.drag(body(bounds), mouseY);
		return true;
	}

	private void dragPages(HelpModalFrame.Rect sidebar, double mouseY) {
		// Maps the pointer to a fraction of the sidebar height minus an 8-pixel margin at each
		// end. For example, sidebar y 57, height 216 and mouse y 165 give (165-57-8)/200 = 0.5.
		pagesScroll.scrollToFraction((mouseY - sidebar.y() - 8d) / Math.max(1, sidebar.height() - 16));
	}

	public boolean mouseReleased() {
		draggingPages = false;
		view.release();
		return true;
	}

	public boolean keyPressed(int key, Runnable close) {
		// GLFW key codes: Escape closes, F5 refreshes, Backspace goes back, Up/Page Up and
		// Down/Page Down scroll by 1 or 5, and Home/End jump to the start or end.
		if (key == 256) close.run();
		else if (key == 294) refresh();
		else if (key == 259 && !history.isEmpty()) load(history.removeLast(), false, "");
		else if (key == 265 || key == 266) view.scroll(key == 265 ? 1 : 5, false);
		else if (key == 264 || key == 267) view.scroll(key == 264 ? -1 : -5, false);
		else if (key == 268 || key == 269) view.end(key == 269);
		return true;
	}

	@Override
	public void close() {
		// Set before closing the view, so callbacks already queued return early and do not touch
		// it.
		closed = true;
		view.close();
	}

	private HelpModalFrame.Rect sidebar(HelpModalFrame.Rect bounds) {
		if (appearance != null) return paintedRegion(bounds, appearance.layout().pages());
		// The width is a quarter of the modal, clamped to 60..190 (600 gives 150); 83 pixels of
		// height are left for the header and footer.
		return new HelpModalFrame.Rect(bounds.x() + 10, bounds.y() + 57, Math.min(190, Math.max(60, bounds.width() / 4)), Math.max(1, bounds.height() - 83));
	}

	private HelpModalFrame.Rect body(HelpModalFrame.Rect bounds) {
		if (appearance != null) return paintedRegion(bounds, appearance.layout().body());
		var sidebar = sidebar(bounds);
		// Starts 12 pixels right of the sidebar and ends 10 pixels before the modal's right edge.
		return new HelpModalFrame.Rect(sidebar.right() + 12, sidebar.y(), Math.max(1, bounds.right() - sidebar.right() - 22), sidebar.height());
	}

	private HelpModalAppearance frame() {
		return appearance == null ? null : appearance.frame();
	}

	private int pageStride(HelpModalFrame.Rect sidebar) {
		// Scales the button texture to the row width minus 7, keeping its aspect ratio, and adds a
		// 3-pixel gap. For example, width 150 and a 100x20 texture give round(143*20/100) = 29, so
		// 32.
		return appearance == null ? 24 : Math.max(1, Math.round((float) ((sidebar.width() - 7)
				* appearance.button().height()) / appearance.button().width())) + 3;
	}

	private HelpModalFrame.Rect paintedRegion(HelpModalFrame.Rect bounds, HelpModalAppearance.Region region) {
		return HelpModalFrame.region(bounds, frame(), region);
	}

	private HelpModalFrame.Rect refresh(HelpModalFrame.Rect bounds) {
		return appearance == null ? new HelpModalFrame.Rect(bounds.right() - 75, bounds.y() + 31, 65, 20) : paintedRegion(bounds, appearance.layout().refresh());
	}

	private HelpModalFrame.Rect back(HelpModalFrame.Rect bounds) {
		// Back sits just left of refresh at the same height in the header.
		return appearance == null ? new HelpModalFrame.Rect(bounds.right() - 128, bounds.y() + 31, 48, 20) : paintedRegion(bounds, appearance.layout().back());
	}

	public record Layout(HelpModalAppearance.Region pages, HelpModalAppearance.Region body,
			HelpModalAppearance.Region pagesTitle, HelpModalAppearance.Region status, HelpModalAppearance.Region back,
			HelpModalAppearance.Region refresh, HelpModalAppearance.Region footer) {
		public Layout {
			for (var region : List.of(pages, body, pagesTitle, status, back, refresh, footer)) {
				Objects.requireNonNull(region, "region");
			}
		}
	}

	public record TextureAppearance(HelpModalAppearance frame, GuiTextureRegion button, GuiTextureRegion selectedButton,
			GuiTextureRegion actionButton, Layout layout) {
		public TextureAppearance(HelpModalAppearance frame, GuiTextureRegion button, GuiTextureRegion selectedButton,
				Layout layout) {
			this(frame, button, selectedButton, button, layout);
		}

		/**
		 * Both page button textures must match in size because pageStride derives row height from
		 * button alone; the shorter constructor reuses button for the action buttons.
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

	public record Labels(Component title, Component pages, Component refresh, Component back, Component loading,
			Component failed, Component offline, Component footer) {
		public static final Labels DEFAULT = new Labels(Component.translatable("gadgetsngizmos.text.documentation"),
				Component.translatable("gadgetsngizmos.text.pages"), Component.translatable("gadgetsngizmos.text.refresh"),
				Component.translatable("gadgetsngizmos.text.back"), Component.translatable("gadgetsngizmos.text.loading"),
				Component.translatable("gadgetsngizmos.text.documentation_unavailable_check_your_connection_and_click_refresh_to_retry"),
				Component.translatable("gadgetsngizmos.text.offline_showing_cached_documentation"),
				Component.translatable("gadgetsngizmos.text.esc_close_f5_refresh_shift_wheel_scroll_wide_tables"));
	}
}
