/*
 * Draws a music-player tablet app on a fixed 320x180 canvas that is stretched onto the tablet
 * surface, and maps mouse input back into that canvas. Each render call parses a MediaSession from
 * the context data only when the data tag changes. It then draws the sidebar and either the
 * playlist list or the disc grid, recording clickable rectangles in State.hits as it goes.
 * mouseClicked replays those rectangles, so clicks always act on the layout of the last rendered
 * frame. User actions go out as string commands through ctx.actions().send, and their effects come
 * back as new data on a later frame.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiControlPreviews;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiScrollbar;
import com.solraro.gadgetsandgizmos.lib.client.ui.ListScrollState;
import com.solraro.gadgetsandgizmos.lib.client.ui.PaintedGuiStyle;
import com.solraro.gadgetsandgizmos.lib.media.MediaPlaybackState;
import com.solraro.gadgetsandgizmos.lib.media.MediaSession;
import com.solraro.gadgetsandgizmos.lib.media.MusicDiscCatalog;
import com.solraro.gadgetsandgizmos.lib.text.LocalizedText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class PaintedMediaPlayerRenderer implements TabletAppClientRenderer {
	/**
	 * Every coordinate in this class is in this 320x180 canvas space; bounds() maps it onto the
	 * real surface size.
	 */
	private static final TabletLayout CANVAS = new TabletLayout(320, 180);
	private static final int TEXT = 0xFFE8E8E8;
	private static final int MUTED = 0xFFAAAAAA;
	private static final int GOLD = 0xFFE3BA63;

	/**
	 * Texture drawn by region(), addressed as a 320x400 image; template below is addressed as
	 * 508x268 by template().
	 */
	private final ResourceLocation atlas;
	private final ResourceLocation template;
	private final GuiNineSlice button;
	private final GuiNineSlice card;

	public PaintedMediaPlayerRenderer(ResourceLocation atlas, ResourceLocation bgTemplate) {
		this.atlas = atlas;
		this.template = bgTemplate;
		// Nine-slice with 1-pixel borders, shared by every control() button.
		this.button = PaintedGuiStyle.slice(region(193, 375, 78, 11), 1, 1, 1, 1);
		this.card = PaintedGuiStyle.slice(region(0, 334, 72, 66), 2, 2, 2, 2);
	}

	@Override
	public TabletAppClientState createScreenState() {
		return new State();
	}

	@Override
	public boolean ownsTabletSurface() {
		return true;
	}

	@Override
	public void render(TabletAppClientContext ctx, TabletAppClientState rawState) {
		// The cast relies on the state having come from createScreenState, which only ever returns
		// State.
		State state = (State) rawState;
		TabletLayout.Bounds bounds = bounds(ctx);
		// Copy of the context with origin 0,0, size 320x180 and the mouse converted to canvas
		// coordinates, so the panel and helpers work in canvas space under the pose transform
		// applied below.
		TabletAppClientContext local = local(ctx, bounds);
		Minecraft mc = Minecraft.getInstance();
		// Without a level there is no registry access for the disc catalog, so nothing is drawn.
		if (mc.level == null) return;
		// The catalog is built once per screen state and reused on later frames.
		if (state.catalog == null) state.catalog = MusicDiscCatalog.tracks(mc.level.registryAccess());
		// The tag is compared with equals, so an unchanged tag reuses the already parsed session
		// instead of reparsing every frame.
		if (state.snapshot == null || !state.snapshot.equals(ctx.data())) {
			state.snapshot = ctx.data();
			state.session = MediaSession.fromTag(ctx.data());
		}
		MediaSession session = state.session;
		// pendingName is set when a new playlist is requested; once a playlist with that exact
		// name shows up in the session, the editor opens on it. An Error entry in the data
		// abandons the wait.
		if (state.pendingName != null) {
			for (MediaSession.Playlist playlist : session.playlists()) {
				if (playlist.name().equals(state.pendingName)) {
					state.editing = playlist.id();
					state.playlists = false;
					state.pendingName = null;
					state.panel.setValue("search", "");
					break;
				}
			}
			if (ctx.data().contains("Error")) state.pendingName = null;
		}
		// Clears the editing id once that playlist is gone from the session, for example after a
		// delete, so discs() shows the normal view.
		if (state.editing != null && session.playlist(state.editing) == null) state.editing = null;

		// The pose is popped in finally so the canvas transform never leaks to later drawing if a
		// draw call throws.
		ctx.graphics().pose().pushPose();
		try {
			ctx.graphics().pose().translate(bounds.left(), bounds.top(), 0);
			ctx.graphics().pose().scale((float) bounds.scaleX(), (float) bounds.scaleY(), 1);
			region(0, 0, 320, 180).draw(ctx.graphics(), 0, 0);
			state.panel.begin(local, false);
			// Hits are rebuilt every frame; sidebar hits are added first, and mouseClicked runs
			// the first matching hit.
			state.hits.clear();
			sidebar(local, state, session, mc.level.getGameTime());
			state.panel.paintedInput(local, "search", 101, 20, 208, 14,
					state.playlists ? LocalizedText.get("gadgetsngizmos.text.search_playlists")
							: LocalizedText.get("gadgetsngizmos.text.search_discs"));
			// A changed filter resets the scroll to the top so a shorter result list is not left
			// scrolled past its end.
			String found = state.panel.value("search").strip().toLowerCase(Locale.ROOT);
			if (!found.equals(state.filter)) {
				state.filter = found;
				state.scroll.scrollToFraction(0);
			}
			if (state.playlists) playlists(local, state, session);
			else discs(local, state, session);
			// Track runs from the list top to y 169. Thumb length is track*track/(max
			// offset+track), at least 8: with listTop 53 the track is 116, and a max offset of 116
			// gives 58; with no overflow it fills the whole track.
			int track = 169 - state.listTop;
			state.bar.configure(310, state.listTop, 3, track, state.scroll.maximumOffset(), state.scroll.offset(),
					Math.max(8, track * track / Math.max(track, state.scroll.maximumOffset() + track)));
			state.bar.render(ctx.graphics());
			// The error banner is drawn after the list so it sits on top of it.
			if (ctx.data().contains("Error")) {
				ctx.graphics().fill(99, 157, 309, 169, 0xF0302525);
				text(local, LocalizedText.read(ctx.data(), "Error").getString(), 101, 158, 204, 10, 0.7F, 0xFFF28B8B, false);
			}
		} finally {
			ctx.graphics().pose().popPose();
		}
	}

	private void sidebar(TabletAppClientContext ctx, State state, MediaSession session, long now) {
		MediaPlaybackState playback = session.playback();
		// Linear search for the playing disc; null when nothing plays or the disc is not in the
		// catalog.
		MusicDiscCatalog.Track track = state.catalog.stream()
				.filter(candidate -> candidate.itemId().equals(playback.discId())).findFirst().orElse(null);
		card.draw(ctx.graphics(), 14, 29, 75, 72);
		if (track != null) icon(ctx, track.itemId(), 26, 38, 51);
		GuiControlPreviews.drawFittedWrappedText(ctx.graphics(), ctx.font(),
				track == null ? Component.translatable("gadgetsngizmos.text.choose_a_music_disc") : track.title(), 15, 105,
				73, 18, 0.65F, 2, TEXT,
				true);
		int elapsed = (int) playback.elapsed(now);
		text(ctx, time(elapsed) + " / " + time(playback.durationTicks()), 15, 124, 73, 7, 0.6F, MUTED, true);
		PaintedGuiStyle.slice(region(173, 277, 147, 26), 2, 2, 2, 2).draw(ctx.graphics(), 15, 132, 73, 7);
		// Bar fill is scaled to 69 pixels with long arithmetic; 1200 of 2400 ticks gives 34. A
		// zero duration gives 0 and avoids dividing by zero.
		int progress = playback.durationTicks() == 0 ? 0 : (int) (69L * elapsed / playback.durationTicks());
		if (progress > 0) ctx.graphics().fill(17, 134, 17 + progress, 137, 0xFF4D9BA4);
		transport(ctx, state, region(97, 277, 19, 19), 18, "previous");
		transport(ctx, state, region(121, 277, 21, 19), 42, "pause");
		// Play or pause glyph drawn over the middle button: atlas u 67 while playing, 81
		// otherwise.
		region(playback.playing() ? 67 : 81, 279, playback.playing() ? 11 : 12, 14).draw(ctx.graphics(), 47, 143, 10, 12);
		transport(ctx, state, region(149, 277, 19, 19), 67, "next");
		// Switching views also clears the editor, the search text and the scroll.
		control(ctx, state, 15, 159, 73, LocalizedText.get("gadgetsngizmos.text.playlists"), () -> {
			state.playlists = !state.playlists;
			state.editing = null;
			reset(state);
		});
	}

	private void transport(TabletAppClientContext ctx, State state, GuiTextureRegion region, int x, String command) {
		region.draw(ctx.graphics(), x, 142, 19, 14);
		// Clickable box is 20x17 starting at y 140, a bit larger than the 19x14 drawn button, and
		// is not clipped by hit() because the sidebar lies outside the list.
		state.hits.add(new Hit(new TabletLayout.Rect(x, 140, 20, 17), () -> ctx.actions().send(command, "")));
	}

	private void playlists(TabletAppClientContext ctx, State state, MediaSession session) {
		// The stripped name is remembered for matching in render, while the name as typed is sent
		// as the command value.
		control(ctx, state, 101, 38, 101, LocalizedText.get("gadgetsngizmos.text.new_playlist"), () -> ctx.ui().editText(
				LocalizedText.get("gadgetsngizmos.text.playlist_name"), "", 48,
				name -> {
					state.pendingName = name.strip();
					ctx.actions().send("playlist_create", name);
				}));
		control(ctx, state, 207, 38, 101, LocalizedText.get("gadgetsngizmos.text.all_discs"), () -> {
			ctx.actions().send("playlist_select", "");
			state.playlists = false;
			reset(state);
		});
		List<MediaSession.Playlist> list = session.playlists().stream()
				.filter(item -> item.name().toLowerCase(Locale.ROOT).contains(state.filter)).toList();
		state.listTop = 54;
		// Rows are 25 pixels apart (23-pixel card plus 2 gap) in a 115-pixel viewport.
		state.scroll.configure(list.size(), 25, 115);
		try (GuiPoseScissor clip = GuiPoseScissor.push(ctx.graphics(), 100, 54, 309, 169)) {
			// Starts at the first visible row and stops once a row begins at or below y 169.
			for (int i = state.scroll.firstVisibleIndex(); i < list.size(); i++) {
				int y = 54 + state.scroll.rowOffset(i);
				if (y >= 169) break;
				MediaSession.Playlist playlist = list.get(i);
				card.draw(ctx.graphics(), 101, y, 207, 23);
				text(ctx, playlist.name(), 106, y + 3, 156, 10, 0.8F,
						playlist.id().equals(session.selected()) ? GOLD : TEXT, false);
				text(ctx, playlist.discs().size() + " discs" +
								(playlist.id().equals(session.selected()) ? LocalizedText.get("gadgetsngizmos.text.looping") : ""), 106, y + 13,
						156, 7, 0.6F, MUTED, false);
				template(196, 178, 9, 9).draw(ctx.graphics(), 289, y + 7);
				// The edit area (282 to 308) and the select area (101 to 280) do not overlap, so
				// either hit can win.
				hit(state, 282, y, 26, 23, () -> {
					state.editing = playlist.id();
					state.playlists = false;
					reset(state);
				});
				hit(state, 101, y, 179, 23, () -> ctx.actions().send("playlist_select", playlist.id().toString()));
			}
			if (list.isEmpty()) text(ctx, LocalizedText.get("gadgetsngizmos.text.create_a_playlist_to_get_started"), 105, 80,
					198, 14, 0.8F, MUTED, true);
		}
	}

	private void discs(TabletAppClientContext ctx, State state, MediaSession session) {
		MediaSession.Playlist editing = session.playlist(state.editing);
		MediaSession.Playlist selected = session.playlist(session.selected());
		if (editing != null) {
			text(ctx, editing.name(), 103, 39, 109, 10, 0.75F, GOLD, false);
			// Empty-label button; the icon drawn just after sits on top of it as its face.
			control(ctx, state, 216, 38, 20, "", () -> ctx.ui().editText(
					LocalizedText.get("gadgetsngizmos.text.playlist_name"), editing.name(), 48,
					name -> ctx.actions().send("playlist_rename", editing.id() + "|" + name)));
			template(196, 178, 9, 9).draw(ctx.graphics(), 222, 39);
			control(ctx, state, 239, 38, 34, LocalizedText.get("gadgetsngizmos.text.delete"),
					() -> ctx.ui().editText(LocalizedText.get("gadgetsngizmos.text.type_delete_to_delete_playlist"), "", 6, value -> {
						if (value.equals("DELETE")) ctx.actions().send("playlist_delete", editing.id().toString());
					}));
			control(ctx, state, 276, 38, 32, LocalizedText.get("gadgetsngizmos.text.done"), () -> {
				state.editing = null;
				state.playlists = true;
				reset(state);
			});
		} else {
			text(ctx, selected == null ? LocalizedText.get("gadgetsngizmos.text.all_music_discs")
							: selected.name() + LocalizedText.get("gadgetsngizmos.text.looping"), 103, 39, 176, 10,
					0.75F, MUTED, false);
			if (selected != null) {
				control(ctx, state, 285, 38, 23, "", () -> {
					state.editing = selected.id();
					reset(state);
				});
				template(196, 178, 9, 9).draw(ctx.graphics(), 292, 39);
			}
		}
		List<MusicDiscCatalog.Track> list = state.catalog.stream()
				.filter(track -> editing != null || selected == null || selected.discs().contains(track.itemId()))
				.filter(track -> (track.title().getString() + " " + track.itemId()).toLowerCase(Locale.ROOT)
						.contains(state.filter)).toList();
		state.listTop = 53;
		// Three columns, so rows are rounded up: 7 discs give (7+2)/3 = 3 rows, 59 pixels apart
		// (57-pixel card plus 2).
		state.scroll.configure((list.size() + 2) / 3, 59, 116);
		try (GuiPoseScissor clip = GuiPoseScissor.push(ctx.graphics(), 100, 53, 309, 169)) {
			// Index starts at the first visible row times 3; column is i % 3 at a 69-pixel pitch
			// and row is i / 3.
			for (int i = state.scroll.firstVisibleIndex() * 3; i < list.size(); i++) {
				int x = 101 + i % 3 * 69;
				int y = 53 + state.scroll.rowOffset(i / 3);
				if (y >= 169) break;
				MusicDiscCatalog.Track track = list.get(i);
				card.draw(ctx.graphics(), x, y, 67, 57);
				icon(ctx, track.itemId(), x + 15, y + 3, 37);
				GuiControlPreviews.drawFittedWrappedText(ctx.graphics(), ctx.font(), track.title(), x + 3, y + 42, 61,
						12, 0.55F, 2, track.itemId().equals(session.playback().discId()) ? GOLD : TEXT, true);
				if (editing != null) {
					template(editing.discs().contains(track.itemId()) ? 228 : 212, 163, 9, 9)
							.draw(ctx.graphics(), x + 54, y + 3);
					// In the editor a click toggles the disc in the playlist; outside it a click
					// plays the disc.
					hit(state, x, y, 67, 57, () -> ctx.actions().send("playlist_toggle", editing.id() + "|" + track.itemId()));
				} else hit(state, x, y, 67, 57, () -> ctx.actions().send("play", track.itemId().toString()));
			}
			if (list.isEmpty()) {
				text(ctx, selected != null ? LocalizedText.get("gadgetsngizmos.text.edit_this_playlist_to_add_music_discs") : LocalizedText.get("gadgetsngizmos.text.no_matching_music_discs"), 105, 85, 198,
						20, 0.8F, MUTED, true);
			}
		}
	}

	@Override
	public boolean mouseClicked(TabletAppClientContext ctx, TabletAppClientState rawState, double mouseX, double mouseY, int button) {
		State state = (State) rawState;
		TabletLayout.Bounds bounds = bounds(ctx);
		mouseX = (mouseX - bounds.left()) / bounds.scaleX();
		mouseY = (mouseY - bounds.top()) / bounds.scaleY();
		if (state.panel.click(mouseX, mouseY, button)) return true;
		// Only left clicks count, plus right clicks when the UI is projected.
		if (button != 0 && (button != 1 || !ctx.ui().projected())) return false;
		// The scrollbar is tested before the hits and always receives button 0, so a projected
		// right click drags it like a left click.
		if (state.bar.mouseClicked(mouseX, mouseY, 0)) {
			state.scroll.scrollToFraction(state.bar.fraction());
			return true;
		}
		for (Hit hit : state.hits) if (hit.area().contains(mouseX, mouseY)) {
			hit.action().run();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(TabletAppClientContext ctx, TabletAppClientState rawState, double mouseX, double mouseY, double deltaX, double deltaY) {
		TabletLayout.Bounds bounds = bounds(ctx);
		mouseX = (mouseX - bounds.left()) / bounds.scaleX();
		mouseY = (mouseY - bounds.top()) / bounds.scaleY();
		State state = (State) rawState;
		// Scrolling only acts over the list area, including the scrollbar column up to x 314.
		if (mouseX < 100 || mouseX > 314 || mouseY < state.listTop || mouseY > 169) return false;
		// One wheel notch moves 25 pixels; the sign is flipped so scrolling up moves toward the
		// top.
		state.scroll.scrollBy((int) Math.round(-deltaY * 25));
		return true;
	}

	@Override
	public boolean mouseDragged(TabletAppClientContext ctx, TabletAppClientState rawState, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		State state = (State) rawState;
		TabletLayout.Bounds bounds = bounds(ctx);
		// Only the canvas y is passed on, and a projected right button is treated as button 0, as
		// in mouseClicked.
		if (!state.bar.mouseDragged((mouseY - bounds.top()) / bounds.scaleY(),
				button == 1 && ctx.ui().projected() ? 0 : button)) return false;
		state.scroll.scrollToFraction(state.bar.fraction());
		return true;
	}

	@Override
	public boolean mouseReleased(TabletAppClientContext ctx, TabletAppClientState state, double mouseX, double mouseY, int button) {
		// Release always goes to the scrollbar, whatever the button, ending any drag.
		return ((State) state).bar.mouseReleased();
	}

	@Override
	public boolean keyPressed(TabletAppClientContext ctx, TabletAppClientState state, int key, int scan, int modifiers) {
		return ((State) state).panel.keyPressed(key, modifiers);
	}

	@Override
	public boolean chatTyped(TabletAppClientContext ctx, TabletAppClientState state, char codePoint, int modifiers) {
		return ((State) state).panel.charTyped(codePoint);
	}

	private static void reset(State state) {
		// Shared by every view switch: back to the top, empty search, no focused input.
		state.scroll.scrollToFraction(0);
		state.panel.setValue("search", "");
		state.panel.clearFocus();
	}

	private void control(TabletAppClientContext ctx, State state, int x, int y, int width, String label, Runnable action) {
		state.panel.paintedButton(ctx, button, x, y, width, 11, label, true, action);
	}

	// Hit areas are clipped to the visible list region.
	private static void hit(State state, int x, int y, int width, int height, Runnable action) {
		// Clips to the list top and y 169 so a partly scrolled-out card is clickable only where
		// visible; a card at y 40 of height 23 with listTop 53 becomes 53 to 63, height 10. A
		// fully hidden card adds no hit.
		int top = Math.max(state.listTop, y), bottom = Math.min(169, y + height);
		if (bottom > top) state.hits.add(new Hit(new TabletLayout.Rect(x, top, width, bottom - top), action));
	}

	private GuiTextureRegion region(int u, int v, int width, int height) {
		return new GuiTextureRegion(atlas, 320, 400, u, v, width, height);
	}

	private GuiTextureRegion template(int u, int v, int width, int height) {
		return new GuiTextureRegion(template, 508, 268, u, v, width, height);
	}

	private static String time(int ticks) {
		// 20 ticks per second; 2450 ticks is 122 seconds, shown as 2:02.
		int seconds = ticks / 20;
		return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
	}

	private static void icon(TabletAppClientContext ctx, ResourceLocation item, int x, int y, int size) {
		GuiGraphics graphics = ctx.graphics();
		graphics.pose().pushPose();
		try {
			graphics.pose().translate(x, y, 0);
			// Item models are 16 pixels, so size 37 scales by about 2.31.
			graphics.pose().scale(size / 16f, size / 16f, 1);
			graphics.renderItem(new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(item)), 0, 0);
		} finally {
			graphics.pose().popPose();
		}
	}

	private static void text(TabletAppClientContext ctx, String value, int x, int y, int width, int height, float scale, int color, boolean centred) {
		GuiControlPreviews.drawFittedText(ctx.graphics(), ctx.font(), Component.literal(value), x, y, width, height, scale,
				color, centred);
	}

	/**
	 * Per-screen state kept between frames and shared by render and the input handlers.
	 */
	private static final class State implements TabletAppClientState {
		private final TabletAppPanel panel = new TabletAppPanel();
		private final ListScrollState scroll = new ListScrollState();
		private final GuiScrollbar bar = new GuiScrollbar(0xFF242424, 0xFF777777);
		private final List<Hit> hits = new ArrayList<>();
		/**
		 * Filled lazily on the first render with a level.
		 */
		private List<MusicDiscCatalog.Track> catalog;
		private boolean playlists;
		private UUID editing;
		private String pendingName;
		private String filter = "";
		/**
		 * Set by whichever list drew last (53 or 54) and read by the scrollbar, the scroll area
		 * test and hit clipping.
		 */
		private int listTop;
		private CompoundTag snapshot;
		private MediaSession session;
	}

	private static TabletLayout.Bounds bounds(TabletAppClientContext ctx) {
		TabletAppClientSurface surface = ctx.surface();
		// Fits the fixed canvas onto the current surface; the same mapping is used to draw and to
		// convert the mouse.
		return CANVAS.stretch(surface.left(), surface.top(), surface.width(), surface.height());
	}

	private static TabletAppClientContext local(TabletAppClientContext ctx, TabletLayout.Bounds bounds) {
		// Canvas-space context: zero origin, 320x180 surface and the mouse mapped through the same
		// bounds.
		return new TabletAppClientContext(ctx.app(), ctx.tab(), ctx.data(), ctx.graphics(), ctx.font(),
				0, 0, 320, 180, new TabletAppClientSurface(0, 0, 320, 180),
				(int) ((ctx.mouseX() - bounds.left()) / bounds.scaleX()),
				(int) ((ctx.mouseY() - bounds.top()) / bounds.scaleY()), ctx.actions(), ctx.refresh(), ctx.ui());
	}

	/**
	 * A canvas-space rectangle and the action to run when a click lands inside it.
	 */
	private record Hit(TabletLayout.Rect area, Runnable action) {}
}
