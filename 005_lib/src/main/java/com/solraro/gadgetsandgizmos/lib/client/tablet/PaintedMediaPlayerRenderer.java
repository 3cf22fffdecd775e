/*
 * Draws a tablet music player app on a fixed 320 by 180 canvas that is stretched onto the tablet
 * surface, and maps mouse input back into that canvas. Each frame re-decodes the session only when
 * the app's tag data changes. It then paints a sidebar with the current disc, progress, transport
 * buttons and volume slider, and below the search field either a playlist list or a three-column
 * disc grid. Clickable areas are collected into the per-screen State during render, so
 * mouseClicked acts only on what the last frame drew. Commands go out as an action name plus a
 * string payload, while scroll, search, edit target and pending playlist name stay client-side in
 * State.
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

public class PaintedMediaPlayerRenderer implements TabletAppClientRenderer {
	/**
	 * Logical canvas; every coordinate in this class is in this space, and bounds() stretches it
	 * onto the real surface.
	 */
	private static final TabletLayout CANVAS = new TabletLayout(320, 180);
	private static final int TEXT = 0xFFE8E8E8;
	private static final int MUTED = 0xFFAAAAAA;
	private static final int GOLD = 0xFFE3BA63;

	/**
	 * Sheet sampled by region() as 320 by 400 pixels; template is sampled by template() as 508 by
	 * 268.
	 */
	private final ResourceLocation atlas;
	private final ResourceLocation template;
	private final GuiNineSlice button;
	private final GuiNineSlice card;

	public PaintedMediaPlayerRenderer(ResourceLocation atlas, ResourceLocation template) {
		this.atlas = atlas;
		this.template = template;
		// Nine-slice frames built once and reused; button also draws the volume track and knob.
		button = PaintedGuiStyle.slice(region(193, 375, 78, 11), 1, 1, 1, 1);
		card = PaintedGuiStyle.slice(region(0, 334, 72, 66), 2, 2, 2, 2);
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
	public void render(TabletAppClientContext ctx, TabletAppClientState raw) {
		// The cast relies on this renderer's createScreenState having produced the state.
		State s = (State) raw;
		TabletLayout.Bounds bounds = bounds(ctx);
		TabletAppClientContext local = local(ctx, bounds);
		Minecraft mc = Minecraft.getInstance();
		// Nothing is drawn without a level, because the disc catalog needs its registry access.
		if (mc.level == null) {
			return;
		}
		// The catalog is built once per screen state and not rebuilt afterwards.
		if (s.catalog == null) {
			s.catalog = MusicDiscCatalog.tracks(mc.level.registryAccess());
		}
		// Decoding happens only when the tag differs by equals, so unchanged data is not reparsed
		// every frame.
		if (s.snapshot == null || !s.snapshot.equals(ctx.data())) {
			s.snapshot = ctx.data();
			s.session = MediaSession.fromTag(ctx.data());
		}
		MediaSession session = s.session;
		// While the slider is held, the local value wins, so the knob does not snap back to the
		// server's value mid-drag.
		if (!s.volumeDragging) {
			s.volume = session.volume();
		}
		// After a create request, this waits for a playlist with exactly that name and then opens
		// it for editing; the first match wins if names repeat, and an Error key in the data
		// cancels the wait.
		if (s.pendingName != null) {
			for (MediaSession.Playlist playlist : session.playlists()) {
				if (playlist.name().equals(s.pendingName)) {
					s.editing = playlist.id();
					s.playlists = false;
					s.pendingName = null;
					s.panel.setValue("search", "");
					break;
				}
			}
			if (ctx.data().contains("Error")) {
				s.pendingName = null;
			}
		}
		// Drops an edit target whose playlist no longer exists, so discs() falls back to browsing.
		if (s.editing != null && session.playlist(s.editing) == null) {
			s.editing = null;
		}
		ctx.graphics().pose().pushPose();
		try {
			// Translate then scale, so canvas units drawn below land on the stretched surface.
			ctx.graphics().pose().translate(bounds.left(), bounds.top(), 0.0F);
			ctx.graphics().pose().scale((float) bounds.scaleX(), (float) bounds.scaleY(), 1.0F);
			region(0, 0, 320, 180).draw(ctx.graphics(), 0, 0);
			s.panel.begin(local, false);
			// Hits are rebuilt each frame by the sidebar and list code, so clicks always test the
			// latest layout.
			s.hits.clear();
			sidebar(local, s, session, mc.level.getGameTime());
			s.panel.paintedInput(
					local,
					"search",
					101,
					20,
					208,
					14,
					s.playlists ? LocalizedText.get("gadgetsngizmos.text.search_playlists") : LocalizedText.get("gadgetsngizmos.text.search_discs")
			);
			// The search text is trimmed and lowercased; any change in it scrolls the list back to
			// the top.
			String filter = s.panel.value("search").strip().toLowerCase(Locale.ROOT);
			if (!filter.equals(s.filter)) {
				s.filter = filter;
				s.scroll.scrollToFraction(0.0);
			}
			if (s.playlists) {
				playlists(local, s, session);
			} else {
				discs(local, s, session);
			}
			// Thumb size example: listTop 54 gives viewport 115, and with maximum offset 115 the
			// thumb is 115 * 115 / 230 = 57, never less than 8.
			int viewport = 169 - s.listTop;
			s.bar.configure(310, s.listTop, 3, viewport, s.scroll.maximumOffset(), s.scroll.offset(),
					Math.max(8, viewport * viewport / Math.max(viewport, s.scroll.maximumOffset() + viewport)));
			s.bar.render(ctx.graphics());
			// The error banner is drawn last so it covers the bottom of the list.
			if (ctx.data().contains("Error")) {
				ctx.graphics().fill(99, 157, 309, 169, 0xF0302525);
				text(local, LocalizedText.read(ctx.data(), "Error").getString(), 101, 158, 204, 10, 0.7F, 0xFFF28B8B, false);
			}
		} finally {
			ctx.graphics().pose().popPose();
		}
	}

	private void sidebar(TabletAppClientContext ctx, State s, MediaSession session, long now) {
		MediaPlaybackState playback = session.playback();
		// Null when nothing plays or the playing disc is not in the catalog.
		MusicDiscCatalog.Track current = s.catalog.stream().filter(track -> track.itemId().equals(playback.discId())).findFirst().orElse(null);
		card.draw(ctx.graphics(), 14, 29, 75, 72);
		if (current != null) {
			icon(ctx, current.itemId(), 26, 38, 51);
		}
		GuiControlPreviews.drawFittedWrappedText(
				ctx.graphics(),
				ctx.font(),
				current == null ? Component.translatable("gadgetsngizmos.text.choose_a_music_disc") : current.title(),
				15,
				105,
				73,
				18,
				0.65F,
				2,
				TEXT,
				true
		);
		int elapsed = (int) playback.elapsed(now);
		text(ctx, time(elapsed) + " / " + time(playback.durationTicks()), 15, 124, 73, 7, 0.6F, MUTED, true);
		PaintedGuiStyle.slice(region(173, 277, 147, 26), 2, 2, 2, 2).draw(ctx.graphics(), 15, 132, 73, 7);
		// The fill spans up to 69 pixels inside the track; 600 of 2400 ticks gives 69 * 600 / 2400
		// = 17. The long product avoids overflow, and zero duration yields no fill instead of
		// dividing by zero.
		int filled = playback.durationTicks() == 0 ? 0 : (int) (69L * elapsed / playback.durationTicks());
		if (filled > 0) {
			ctx.graphics().fill(17, 134, 17 + filled, 137, 0xFF4D9BA4);
		}
		transport(ctx, s, region(97, 277, 19, 19), 18, "previous");
		transport(ctx, s, region(121, 277, 21, 19), 42, "pause");
		// The glyph over the middle button switches between two atlas regions by playing state.
		region(playback.playing() ? 67 : 81, 279, playback.playing() ? 11 : 12, 14).draw(ctx.graphics(), 47, 143, 10, 12);
		transport(ctx, s, region(149, 277, 19, 19), 67, "next");
		text(ctx, Math.round(s.volume * 100.0F) + "%", 15, 160, 23, 8, 0.6F, MUTED, false);
		button.draw(ctx.graphics(), 40, 162, 48, 5);
		// Volume 0 to 1 places the knob at x 40 to 82; 0.5 gives 61.
		int knob = 40 + Math.round(s.volume * 42.0F);
		ctx.graphics().fill(42, 163, knob + 3, 166, 0xFF4D9BA4);
		button.draw(ctx.graphics(), knob, 159, 6, 11);
	}

	private void transport(TabletAppClientContext ctx, State s, GuiTextureRegion glyph, int x, String action) {
		glyph.draw(ctx.graphics(), x, 142, 19, 14);
		// The hit box is a little larger than the 19 by 14 glyph.
		s.hits.add(new Hit(new TabletLayout.Rect(x, 140, 20, 17), () -> ctx.actions().send(action, "")));
	}

	private void playlists(TabletAppClientContext ctx, State s, MediaSession session) {
		// pendingName keeps the stripped name that render() later matches against session playlist
		// names.
		control(ctx, s, 101, 38, 101, LocalizedText.get("gadgetsngizmos.text.new_playlist"), () -> ctx.ui().editText(LocalizedText.get("gadgetsngizmos.text.playlist_name"), "", 48, name -> {
			s.pendingName = name.strip();
			ctx.actions().send("playlist_create", name);
		}));
		control(ctx, s, 207, 38, 101, LocalizedText.get("gadgetsngizmos.text.all_discs"), () -> {
			ctx.actions().send("playlist_select", "");
			s.playlists = false;
			reset(s);
		});
		// Lowercase containment match; an empty filter keeps every playlist.
		List<MediaSession.Playlist> visible = session.playlists().stream()
				.filter(playlist -> playlist.name().toLowerCase(Locale.ROOT).contains(s.filter))
				.toList();
		s.listTop = 54;
		// Rows are 25 tall, a 23-pixel card plus a gap, in a 115-pixel viewport.
		s.scroll.configure(visible.size(), 25, 115);
		try (GuiPoseScissor ignored = GuiPoseScissor.push(ctx.graphics(), 100, 54, 309, 169)) {
			// Starts at the first visible row and stops once a row starts below the bottom edge at
			// 169; the scissor clips partly shown rows.
			for (int index = s.scroll.firstVisibleIndex(); index < visible.size(); index++) {
				int y = 54 + s.scroll.rowOffset(index);
				if (y >= 169) {
					break;
				}
				MediaSession.Playlist playlist = visible.get(index);
				card.draw(ctx.graphics(), 101, y, 207, 23);
				text(ctx, playlist.name(), 106, y + 3, 156, 10, 0.8F, playlist.id().equals(session.selected()) ? GOLD : TEXT, false);
				text(ctx, playlist.discs().size() + " discs" + (playlist.id().equals(session.selected()) ? LocalizedText.get("gadgetsngizmos.text.looping") : ""), 106, y + 13, 156, 7, 0.6F, MUTED, false);
				template(196, 178, 9, 9).draw(ctx.graphics(), 289, y + 7);
				// The pencil strip on the right opens editing; the rest of the card selects the
				// playlist.
				hit(s, 282, y, 26, 23, () -> {
					s.editing = playlist.id();
					s.playlists = false;
					reset(s);
				});
				// Selection is not stored locally; the highlight follows session.selected() once
				// the server answers.
				hit(s, 101, y, 179, 23, () -> ctx.actions().send("playlist_select", playlist.id().toString()));
			}
			if (visible.isEmpty()) {
				text(ctx, LocalizedText.get("gadgetsngizmos.text.create_a_playlist_to_get_started"), 105, 80, 198, 14, 0.8F, MUTED, true);
			}
		}
	}

	private void discs(TabletAppClientContext ctx, State s, MediaSession session) {
		MediaSession.Playlist editing = session.playlist(s.editing);
		MediaSession.Playlist selected = session.playlist(session.selected());
		// Edit mode takes precedence over browsing the selected playlist.
		if (editing != null) {
			text(ctx, editing.name(), 103, 39, 109, 10, 0.75F, GOLD, false);
			// Rename payload is the playlist id and new name joined by a pipe.
			control(ctx, s, 216, 38, 20, "", () -> ctx.ui().editText(LocalizedText.get("gadgetsngizmos.text.playlist_name"), editing.name(), 48, name -> ctx.actions().send("playlist_rename", editing.id() + "|" + name)));
			template(196, 178, 9, 9).draw(ctx.graphics(), 222, 39);
			// Deletion is sent only when the typed text is exactly DELETE, whose six letters fit
			// the input limit.
			control(ctx, s, 239, 38, 34, LocalizedText.get("gadgetsngizmos.text.delete"), () -> ctx.ui().editText(LocalizedText.get("gadgetsngizmos.text.type_delete_to_delete_playlist"), "", 6, value -> {
				if (value.equals("DELETE")) {
					ctx.actions().send("playlist_delete", editing.id().toString());
				}
			}));
			control(ctx, s, 276, 38, 32, LocalizedText.get("gadgetsngizmos.text.done"), () -> {
				s.editing = null;
				s.playlists = true;
				reset(s);
			});
		} else {
			text(ctx, selected == null ? LocalizedText.get("gadgetsngizmos.text.all_music_discs") : selected.name() + LocalizedText.get("gadgetsngizmos.text.looping"), 103, 39, 114, 10, 0.75F, MUTED, false);
			control(ctx, s, 220, 38, 61, LocalizedText.get("gadgetsngizmos.text.playlists"), () -> {
				s.playlists = true;
				s.editing = null;
				reset(s);
			});
			if (selected != null) {
				control(ctx, s, 285, 38, 23, "", () -> {
					s.editing = selected.id();
					reset(s);
				});
				template(196, 178, 9, 9).draw(ctx.graphics(), 292, 39);
			}
		}
		// Edit mode lists every disc so any can be toggled; browsing with a selected playlist
		// shows only its discs. Search matches the title plus the item id.
		List<MusicDiscCatalog.Track> visible = s.catalog.stream()
				.filter(track -> editing != null || selected == null || selected.discs().contains(track.itemId()))
				.filter(track -> (track.title().getString() + " " + track.itemId()).toLowerCase(Locale.ROOT).contains(s.filter))
				.toList();
		s.listTop = 53;
		// Three discs per row, rounded up: 7 discs give 9 / 3 = 3 rows of 59 pixels.
		s.scroll.configure((visible.size() + 2) / 3, 59, 116);
		try (GuiPoseScissor ignored = GuiPoseScissor.push(ctx.graphics(), 100, 53, 309, 169)) {
			// Index 4 lands in column 4 % 3 = 1 at x 170 and grid row 4 / 3 = 1.
			for (int index = s.scroll.firstVisibleIndex() * 3; index < visible.size(); index++) {
				int x = 101 + index % 3 * 69;
				int y = 53 + s.scroll.rowOffset(index / 3);
				if (y >= 169) {
					break;
				}
				MusicDiscCatalog.Track track = visible.get(index);
				card.draw(ctx.graphics(), x, y, 67, 57);
				icon(ctx, track.itemId(), x + 15, y + 3, 37);
				GuiControlPreviews.drawFittedWrappedText(ctx.graphics(), ctx.font(), track.title(), x + 3, y + 42, 61, 12, 0.55F, 2,
						track.itemId().equals(session.playback().discId()) ? GOLD : TEXT, true);
				if (editing != null) {
					// The corner glyph shows whether the disc is already in the edited playlist.
					template(editing.discs().contains(track.itemId()) ? 228 : 212, 163, 9, 9).draw(ctx.graphics(), x + 54, y + 3);
					// Cards toggle membership while editing and play the disc otherwise.
					hit(s, x, y, 67, 57, () -> ctx.actions().send("playlist_toggle", editing.id() + "|" + track.itemId()));
				} else {
					hit(s, x, y, 67, 57, () -> ctx.actions().send("play", track.itemId().toString()));
				}
			}
			if (visible.isEmpty()) {
				text(ctx, selected != null ? LocalizedText.get("gadgetsngizmos.text.edit_this_playlist_to_add_music_discs") : LocalizedText.get("gadgetsngizmos.text.no_matching_music_discs"), 105, 85, 198, 20, 0.8F, MUTED, true);
			}
		}
	}

	@Override
	public boolean mouseClicked(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int button) {
		State s = (State) raw;
		TabletLayout.Bounds bounds = bounds(ctx);
		// Inverse of the render transform, turning screen coordinates into canvas coordinates.
		double x = (mouseX - bounds.left()) / bounds.scaleX();
		double y = (mouseY - bounds.top()) / bounds.scaleY();
		// The panel, holding the search field and buttons, gets the click first.
		if (s.panel.click(x, y, button)) {
			return true;
		}
		// The left button always counts; the right button counts only on a projected tablet.
		if (button != 0 && (button != 1 || !ctx.ui().projected())) {
			return false;
		}
		// The slider's hit zone is slightly larger than its drawn track.
		if (new TabletLayout.Rect(38, 158, 52, 13).contains(x, y)) {
			s.volumeDragging = true;
			volume(ctx, s, x);
			return true;
		}
		// Right clicks that reach here are passed as the left button.
		if (s.bar.mouseClicked(x, y, 0)) {
			s.scroll.scrollToFraction(s.bar.fraction());
			return true;
		}
		// The first matching hit wins, in the order they were added during render.
		for (Hit hit : s.hits) {
			if (hit.area().contains(x, y)) {
				hit.action().run();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, double horizontal, double vertical) {
		TabletLayout.Bounds bounds = bounds(ctx);
		double x = (mouseX - bounds.left()) / bounds.scaleX();
		double y = (mouseY - bounds.top()) / bounds.scaleY();
		State s = (State) raw;
		// Scrolling applies only over the list and its scrollbar, from listTop down to 169.
		if (x < 100.0 || x > 314.0 || y < s.listTop || y > 169.0) {
			return false;
		}
		// One notch moves 25 units, a playlist row; the sign is flipped so wheel up scrolls toward
		// the top.
		s.scroll.scrollBy((int) Math.round(-vertical * 25.0));
		return true;
	}

	@Override
	public boolean mouseDragged(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		State s = (State) raw;
		TabletLayout.Bounds bounds = bounds(ctx);
		if (s.volumeDragging) {
			volume(ctx, s, (mouseX - bounds.left()) / bounds.scaleX());
			return true;
		}
		// A projected right button counts as the left button for the scrollbar, as in
		// mouseClicked.
		if (!s.bar.mouseDragged((mouseY - bounds.top()) / bounds.scaleY(), button == 1 && ctx.ui().projected() ? 0 : button)) {
			return false;
		}
		s.scroll.scrollToFraction(s.bar.fraction());
		return true;
	}

	@Override
	public boolean mouseReleased(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int button) {
		State s = (State) raw;
		// Ending a volume drag consumes the release before the scrollbar sees it.
		if (s.volumeDragging) {
			s.volumeDragging = false;
			return true;
		}
		return s.bar.mouseReleased();
	}

	@Override
	public boolean keyPressed(TabletAppClientContext ctx, TabletAppClientState raw, int keyCode, int scanCode, int modifierFlags) {
		return ((State) raw).panel.keyPressed(keyCode, modifierFlags);
	}

	@Override
	public boolean chatTyped(TabletAppClientContext ctx, TabletAppClientState raw, char character, int modifierFlags) {
		return ((State) raw).panel.charTyped(character);
	}

	/**
	 * Used when switching views, so a new list starts at the top with an empty, unfocused search.
	 */
	private static void reset(State s) {
		s.scroll.scrollToFraction(0.0);
		s.panel.setValue("search", "");
		s.panel.clearFocus();
	}

	private static void volume(TabletAppClientContext ctx, State s, double x) {
		// Canvas x 43 to 85 maps to 0 to 1, clamped and rounded to hundredths; x 64 gives 0.5.
		// Equal values are not resent, so small drags do not flood actions.
		float value = Math.round(Math.clamp((x - 43.0) / 42.0, 0.0, 1.0) * 100.0) / 100.0F;
		if (s.volume == value) {
			return;
		}
		s.volume = value;
		ctx.actions().send("volume", Float.toString(value));
	}

	private void control(TabletAppClientContext ctx, State s, int x, int y, int width, String label, Runnable action) {
		s.panel.paintedButton(ctx, button, x, y, width, 11, label, true, action);
	}

	/**
	 * Clips the box to the list viewport so rows scrolled partly out cannot be clicked outside the
	 * visible list; fully hidden rows add nothing.
	 */
	private static void hit(State s, int x, int y, int width, int height, Runnable action) {
		int top = Math.max(s.listTop, y);
		int bottom = Math.min(169, y + height);
		if (bottom > top) {
			s.hits.add(new Hit(new TabletLayout.Rect(x, top, width, bottom - top), action));
		}
	}

	private GuiTextureRegion region(int x, int y, int width, int height) {
		return new GuiTextureRegion(atlas, 320, 400, x, y, width, height);
	}

	private GuiTextureRegion template(int x, int y, int width, int height) {
		return new GuiTextureRegion(template, 508, 268, x, y, width, height);
	}

	/**
	 * 20 ticks per second and 1200 per minute: 2470 ticks gives 2:03.
	 */
	private static String time(int ticks) {
		return ticks / 1200 + ":" + String.format(Locale.ROOT, "%02d", ticks / 20 % 60);
	}

	private static void icon(TabletAppClientContext ctx, ResourceLocation item, int x, int y, int size) {
		GuiGraphics graphics = ctx.graphics();
		graphics.pose().pushPose();
		try {
			graphics.pose().translate(x, y, 0.0F);
			// Items render at 16 pixels, so the scale turns that into the requested size.
			graphics.pose().scale(size / 16.0F, size / 16.0F, 1.0F);
			graphics.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(item)), 0, 0);
		} finally {
			graphics.pose().popPose();
		}
	}

	private static void text(TabletAppClientContext ctx, String value, int x, int y, int width, int height, float scale, int color, boolean centered) {
		GuiControlPreviews.drawFittedText(ctx.graphics(), ctx.font(), Component.literal(value), x, y, width, height, scale, color, centered);
	}

	private static TabletLayout.Bounds bounds(TabletAppClientContext ctx) {
		TabletAppClientSurface surface = ctx.surface();
		return CANVAS.stretch(surface.left(), surface.top(), surface.width(), surface.height());
	}

	/**
	 * A context whose surface is the canvas and whose mouse is in canvas coordinates, so panel
	 * widgets work in canvas space.
	 */
	private static TabletAppClientContext local(TabletAppClientContext ctx, TabletLayout.Bounds bounds) {
		return new TabletAppClientContext(ctx.app(), ctx.tab(), ctx.data(), ctx.graphics(), ctx.font(), 0, 0, 320, 180,
				new TabletAppClientSurface(0, 0, 320, 180),
				(int) ((ctx.mouseX() - bounds.left()) / bounds.scaleX()),
				(int) ((ctx.mouseY() - bounds.top()) / bounds.scaleY()),
				ctx.actions(),
				ctx.refresh(),
				ctx.ui());
	}

	/**
	 * Per-screen view state; nothing here is sent back except through actions.
	 */
	private static final class State implements TabletAppClientState {
		private final TabletAppPanel panel = new TabletAppPanel();
		private final ListScrollState scroll = new ListScrollState();
		private final GuiScrollbar bar = new GuiScrollbar(0xFF242424, 0xFF777777);
		private final List<Hit> hits = new ArrayList<>();
		/**
		 * Filled lazily by render from the level's registries.
		 */
		private List<MusicDiscCatalog.Track> catalog;
		private boolean playlists;
		private UUID editing;
		private String pendingName;
		private String filter = "";
		/**
		 * Set by whichever list drew last and shared by scrolling, hit clipping and the scrollbar.
		 */
		private int listTop;
		/**
		 * Last tag decoded into session, compared each frame to detect changes.
		 */
		private CompoundTag snapshot;
		private MediaSession session;
		private boolean volumeDragging;
		private float volume;
	}

	/**
	 * A clickable area in canvas coordinates and the action it runs.
	 */
	private record Hit(TabletLayout.Rect area, Runnable action) {
	}
}
