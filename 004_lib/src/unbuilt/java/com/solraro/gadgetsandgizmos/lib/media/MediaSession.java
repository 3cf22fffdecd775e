/*
 * Keeps a player's playlists, the selected playlist and the playback state, and applies user
 * actions to them. Each action works on a queue: the selected playlist's discs, or the supplied
 * discovered list when none is selected, with zero-length discs left out. Callers pass the current
 * tick and a disc-length function on every call, and invalid requests throw UserMessageException
 * with a translatable message. advance is polled so that a finished track rolls on to the next
 * one.
 */
package com.solraro.gadgetsandgizmos.lib.media;

import com.solraro.gadgetsandgizmos.lib.text.UserMessageException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MediaSession {
    public static final int MAX_PLAYLISTS = 32, MAX_TRACKS = 512, MAX_NAME = 48;
    private final List<Playlist> playlists = new ArrayList<>();
    private UUID selected;
    private MediaPlaybackState playback = MediaPlaybackState.EMPTY;

    /**
     * Disc lists are copied into an immutable list, so a playlist changes only by replacing its
     * entry.
     */
    public record Playlist(UUID id, String name, List<ResourceLocation> discs) {
        public Playlist { discs = java.util.List.copyOf(discs); }
    }

    public List<Playlist> playlists() { return java.util.List.copyOf(playlists); }
    public UUID selected() { return selected; }
    public MediaPlaybackState playback() { return playback; }
    public Playlist playlist(UUID id) { return playlists.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null); }

    public UUID create(String name) {
        if (playlists.size() >= MAX_PLAYLISTS)
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.playlist_limit_reached"));
        String checked = checkedName(name, null);
        UUID id = UUID.randomUUID(); playlists.add(new Playlist(id, checked, java.util.List.of())); return id;
    }

    public void rename(UUID id, String name) {
        Playlist old = required(id);
        // checkedName gets this id, so keeping the same name or changing only its case is allowed.
        playlists.set(playlists.indexOf(old), new Playlist(id, checkedName(name, id), old.discs()));
    }

    public void delete(UUID id, long now) {
        playlists.remove(required(id));
        // Deleting the selected playlist clears the selection and pauses playback where it stands.
        if (id.equals(selected)) {
            selected = null; playback = playback.paused(now);
        }
    }

    public void toggle(UUID id, ResourceLocation disc, long now, ToIntFunction<ResourceLocation> lengths) {
        Playlist old = required(id); ArrayList<ResourceLocation> next = new ArrayList<>(old.discs());
        // A disc already present is removed. Otherwise it is added only if it has a length and the
        // list holds fewer than 512 tracks.
        int index = next.indexOf(disc);
        if (index >= 0) next.remove(index);
        else if (lengths.applyAsInt(disc) <= 0)
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.music_disc_unavailable"));
        else if (next.size() >= MAX_TRACKS)
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.playlist_track_limit_reached"));
        else next.add(disc);
        playlists.set(playlists.indexOf(old), new Playlist(id, old.name(), next));
        // Removing the disc now playing moves to the disc that slid into its index, wrapping to
        // the start, and keeps the playing flag. For example, removing B from A, B, C plays C, and
        // removing C plays A.
        if (id.equals(selected) && disc.equals(playback.discId()) && index >= 0) {
            List<ResourceLocation> queue = queue(java.util.List.of(), lengths);
            if (queue.isEmpty()) clearPlayback(now);
            else start(queue.get((int) (next.subList(0, index).stream().filter(d -> lengths.applyAsInt(d) > 0).count()
                    % queue.size())), now, 0, playback.playing(), lengths);
        }
    }

    public void select(UUID id, long now, ToIntFunction<ResourceLocation> lengths) {
        // An unknown id throws before the selection changes; null clears the selection but leaves
        // playback untouched.
        if (id != null) required(id); selected = id;
        if (id == null) return;
        List<ResourceLocation> queue = queue(java.util.List.of(), lengths);
        if (queue.isEmpty()) clearPlayback(now); else start(queue.getFirst(), now, 0, true, lengths);
    }

    public void play(ResourceLocation disc, long now, ToIntFunction<ResourceLocation> lengths) {
        if (lengths.applyAsInt(disc) <= 0)
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.music_disc_unavailable"));
        // Playing a disc outside the selected playlist drops the selection, so the queue falls
        // back to discovered discs.
        Playlist current = playlist(selected); if (current == null || !current.discs().contains(disc)) selected = null;
        start(disc, now, 0, true, lengths);
    }

    public void togglePlayback(long now, List<ResourceLocation> discovered,
                               ToIntFunction<ResourceLocation> lengths) {
        if (playback.playing()) {
            playback = playback.paused(now);
            return;
        }
        // Resumes the saved disc only if it still has a length and, when a playlist is selected,
        // is still in its queue. An offset at the end restarts it from 0; otherwise the first
        // queued disc starts.
        if (playback.discId() != null && lengths.applyAsInt(playback.discId()) > 0
                && (selected == null || queue(discovered, lengths).contains(playback.discId()))) {
            start(playback.discId(), now, playback.offsetTicks() >= playback.durationTicks() ? 0 : playback.offsetTicks(),
                    true, lengths);
            return;
        }
        List<ResourceLocation> queue = queue(discovered, lengths);
        if (!queue.isEmpty()) start(queue.getFirst(), now, 0, true, lengths);
    }

    public void step(int delta, long now, List<ResourceLocation> discovered, ToIntFunction<ResourceLocation> lengths) {
        List<ResourceLocation> queue = queue(discovered, lengths); if (queue.isEmpty()) return;
        int index = queue.indexOf(playback.discId());
        // Stepping back after more than 60 ticks restarts the current disc instead. A disc outside
        // the queue starts from the first entry, and floorMod wraps, so -1 from index 0 of three
        // gives 2.
        if (delta < 0 && index >= 0 && playback.elapsed(now) > 60L) start(queue.get(index), now, 0, true, lengths);
        else start(queue.get(index < 0 ? 0 : Math.floorMod(index + delta, queue.size())), now, 0, true, lengths);
    }

    public boolean advance(long now, ToIntFunction<ResourceLocation> lengths) {
        if (!playback.finished(now)) return false;
        List<ResourceLocation> queue = queue(java.util.List.of(), lengths);
        // Without a playlist, a finished disc simply pauses at its end.
        if (selected == null || queue.isEmpty()) { playback = playback.paused(now); return true; }
        // Ticks past the end carry into the following tracks, reduced modulo the queue's total
        // length. Example: with A 100, B 50 and C 200, A finishing at position 130 gives offset
        // 30, which starts B at 30. At 190, offset 90 skips B, leaving 40, and starts C at 40.
        long offset = playback.position(now) - playback.durationTicks();
        long length = queue.stream().mapToLong(lengths::applyAsInt).sum();
        offset %= Math.max(1, length);
        // A current disc that is not in the queue gives -1, so the search starts at index 0.
        int index = queue.indexOf(playback.discId());
        for (int searched = 0; searched < queue.size(); searched++) {
            index = Math.floorMod(index + 1, queue.size()); ResourceLocation candidate = queue.get(index);
            int duration = lengths.applyAsInt(candidate);
            if (offset < duration) { start(candidate, now, offset, true, lengths); return true; }
            offset -= duration;
        }
        return false;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag(); tag.put("Playback", playback.toTag());
        if (selected != null) tag.putUUID("Selected", selected);
        ListTag rows = new ListTag();
        for (Playlist playlist : playlists) {
            CompoundTag row = new CompoundTag(); row.putUUID("Id", playlist.id()); row.putString("Name", playlist.name());
            ListTag discs = new ListTag(); playlist.discs().forEach(id -> discs.add(StringTag.valueOf(id.toString())));
            row.put("Discs", discs); rows.add(row);
        }
        tag.put("Playlists", rows); return tag;
    }

    /**
     * Loading caps playlists and tracks, skips rows with no id or a repeated id, drops unparsable
     * and repeated discs, and cuts names to 48 characters without other checks. The selection is
     * kept only if it names a loaded playlist.
     */
    public static MediaSession fromTag(CompoundTag tag) {
        MediaSession res = new MediaSession(); res.playback = MediaPlaybackState.fromTag(tag.getCompound("Playback"));
        ListTag rows = tag.getList("Playlists", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(rows.size(), MAX_PLAYLISTS); i++) {
            CompoundTag row = rows.getCompound(i); if (!row.hasUUID("Id") || res.playlist(row.getUUID("Id")) != null) continue;
            ArrayList<ResourceLocation> discs = new ArrayList<>(); ListTag values = row.getList("Discs", Tag.TAG_STRING);
            for (int j = 0; j < Math.min(values.size(), MAX_TRACKS); j++) {
                ResourceLocation id = ResourceLocation.tryParse(values.getString(j)); if (id != null && !discs.contains(id)) discs.add(id);
            }
            String name = row.getString("Name");
            res.playlists.add(new Playlist(row.getUUID("Id"), name.substring(0, Math.min(MAX_NAME, name.length())), discs));
        }
        if (tag.hasUUID("Selected") && res.playlist(tag.getUUID("Selected")) != null) res.selected = tag.getUUID("Selected");
        return res;
    }

    private Playlist required(UUID id) {
        Playlist playlist = playlist(id);
        if (playlist == null) throw new UserMessageException(Component.translatable("gadgetsngizmos.text.playlist_unavailable"));
        return playlist;
    }

    private String checkedName(String value, UUID ignored) {
        // Surrounding whitespace is stripped and control characters are removed. The result must
        // be 1 to 48 characters long and differ, ignoring case, from every other playlist's name.
        String name = value == null ? "" : value.strip().replaceAll("[\\p{Cntrl}]", "");
        if (name.isEmpty() || name.length() > MAX_NAME)
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.enter_a_playlist_name_1_48_characters"));
        for (Playlist playlist : playlists) {
            if (!playlist.id().equals(ignored) && playlist.name().equalsIgnoreCase(name))
                throw new UserMessageException(Component.translatable("gadgetsngizmos.text.playlist_name_already_used"));
        }
        return name;
    }

    private List<ResourceLocation> queue(List<ResourceLocation> discovered, ToIntFunction<ResourceLocation> lengths) {
        Playlist playlist = playlist(selected);
        return (playlist == null ? discovered : playlist.discs()).stream()
                .filter(id -> lengths.applyAsInt(id) > 0).toList();
    }

    private void start(ResourceLocation disc, long now, long offset, boolean playing,
                       ToIntFunction<ResourceLocation> lengths) {
        // Every start and clear raises the revision by one, so consecutive states stay distinct
        // even for the same disc.
        playback = new MediaPlaybackState(disc, playing, offset, now, lengths.applyAsInt(disc), playback.revision() + 1);
    }

    private void clearPlayback(long now) {
        playback = new MediaPlaybackState(null, false, 0, now, 0, playback.revision() + 1);
    }
}
