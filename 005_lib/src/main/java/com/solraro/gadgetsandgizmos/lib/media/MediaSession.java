/*
 * Holds named playlists, an optional selected playlist and the current playback state, and drives
 * playback from them. Callers pass the current tick and a function giving each disc's length in
 * ticks. A length of zero or less marks a disc as unavailable, and such discs are filtered out of
 * every queue. The queue is the selected playlist's discs, or a catalog supplied by the caller
 * when nothing is selected. Every playback change goes through start or clearPlayback, which bump
 * the revision and keep the volume.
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MediaSession {
    public static final int MAX_PLAYLISTS = 32, MAX_TRACKS = 512, MAX_NAME = 48;
    /**
     * Discs are copied into an unmodifiable list, so every edit replaces the whole record.
     */
    public record Playlist(UUID id, String name, List<ResourceLocation> discs) {
        public Playlist { discs = List.copyOf(discs); }
    }

    private final List<Playlist> playlists = new ArrayList<>();
    private UUID selected;
    private MediaPlaybackState playback = MediaPlaybackState.EMPTY;

    public List<Playlist> playlists() { return List.copyOf(playlists); }
    public UUID selected() { return selected; }
    public MediaPlaybackState playback() { return playback; }
    public float volume() { return playback.volume(); }
    public void setVolume(float volume) { playback = playback.withVolume(volume); }
    public Playlist playlist(UUID id) { return playlists.stream().filter(val -> val.id().equals(id)).findFirst().orElse(null); }

    public UUID create(String name) {
        if (playlists.size() >= MAX_PLAYLISTS) {
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.playlist_limit_reached"));
        }

        String val = checkedName(name, null);
        UUID id = UUID.randomUUID();
        playlists.add(new Playlist(id, val, List.of()));
        return id;
    }
    public void rename(UUID id, String name) {
        Playlist prev = required(id);
        // Passing the playlist's own id lets it keep its name when only its letter case changes.
        playlists.set(playlists.indexOf(prev), new Playlist(id, checkedName(name, id), prev.discs()));
    }
    public void delete(UUID id, long now) {
        playlists.remove(required(id));
        // Deleting the selected playlist pauses playback rather than clearing it, so the current
        // disc stays loaded but detached.
        if (id.equals(selected)) { selected = null; playback = playback.paused(now); }
    }

    public void toggle(UUID id, ResourceLocation disc, long now, ToIntFunction<ResourceLocation> lengths) {
        Playlist prev = required(id);
        ArrayList<ResourceLocation> discs = new ArrayList<>(prev.discs());
        int idx = discs.indexOf(disc);
        if (idx >= 0) {
            discs.remove(idx);
        } else {
            if (lengths.applyAsInt(disc) <= 0) {
                throw new UserMessageException(Component.translatable("gadgetsngizmos.text.music_disc_unavailable"));
            }

            if (discs.size() >= MAX_TRACKS) {
                throw new UserMessageException(Component.translatable("gadgetsngizmos.text.playlist_track_limit_reached"));
            }

            discs.add(disc);
        }
        playlists.set(playlists.indexOf(prev), new Playlist(id, prev.name(), discs));
        // Only removing the current disc from the selected playlist restarts playback, keeping the
        // playing flag. The track that followed the removed disc in the filtered queue plays from
        // 0, wrapped by the queue's size. Example: with A,B,C and C playing at index 2, the new
        // queue A,B gives 2 % 2 = 0, so A starts.
        if (id.equals(selected) && disc.equals(playback.discId()) && idx >= 0) {
            List<ResourceLocation> queue = queue(List.of(), lengths);
            int pos = (int) prev.discs().subList(0, idx).stream().filter(entry -> lengths.applyAsInt(entry) > 0).count();
            if (queue.isEmpty()) clearPlayback(now); else start(queue.get(pos % queue.size()), now, 0, playback.playing(), lengths);
        }
    }
    public void select(UUID id, long now, ToIntFunction<ResourceLocation> lengths) {
        // Validating before assigning leaves the selection unchanged for an unknown id. A null id
        // only deselects and leaves playback running.
        if (id != null) required(id);
        selected = id;
        if (id == null) return;
        List<ResourceLocation> queue = queue(List.of(), lengths);
        if (queue.isEmpty()) clearPlayback(now); else start(queue.getFirst(), now, 0, true, lengths);
    }
    public void play(ResourceLocation disc, long now, ToIntFunction<ResourceLocation> lengths) {
        if (lengths.applyAsInt(disc) <= 0) {
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.music_disc_unavailable"));
        }

        Playlist list = playlist(selected);
        // Playing a disc outside the selected playlist drops the selection, so the queue falls
        // back to the catalog.
        if (list == null || !list.discs().contains(disc)) selected = null;
        start(disc, now, 0, true, lengths);
    }

    /**
     * Pauses if playing. Otherwise it resumes the current disc if that disc is still available
     * and, when a playlist is selected, still in its queue; a finished track restarts from 0.
     * Failing both, it starts the first queued track, and an empty queue changes nothing.
     */
    public void togglePlayback(long now, List<ResourceLocation> catalog, ToIntFunction<ResourceLocation> lengths) {
        if (playback.playing()) playback = playback.paused(now);
        else if (playback.discId() != null && lengths.applyAsInt(playback.discId()) > 0
                && (selected == null || queue(catalog, lengths).contains(playback.discId())))
            start(playback.discId(), now, playback.offsetTicks() >= playback.durationTicks() ? 0 : playback.offsetTicks(), true, lengths);
        else { List<ResourceLocation> queue = queue(catalog, lengths); if (!queue.isEmpty()) start(queue.getFirst(), now, 0, true, lengths); }
    }

    public void step(int delta, long now, List<ResourceLocation> catalog, ToIntFunction<ResourceLocation> lengths) {
        List<ResourceLocation> queue = queue(catalog, lengths);
        if (queue.isEmpty()) {
            return;
        }

        int idx = queue.indexOf(playback.discId());
        // Stepping back after more than 60 ticks of a track restarts that track instead of going
        // to the previous one.
        if (delta < 0 && idx >= 0 && playback.elapsed(now) > 60) {
            start(queue.get(idx), now, 0, true, lengths);
            return;
        }

        // A disc that is not in the queue starts the first track. Otherwise the index wraps; for
        // example, delta -1 at index 0 of 3 gives 2.
        start(queue.get(idx < 0 ? 0 : Math.floorMod(idx + delta, queue.size())), now, 0, true, lengths);
    }

    public boolean advance(long now, ToIntFunction<ResourceLocation> lengths) {
        if (!playback.finished(now)) return false;
        List<ResourceLocation> queue = queue(List.of(), lengths);
        // With no selected playlist, or nothing playable, a finished track pauses at its end
        // instead of moving on.
        if (selected == null || queue.isEmpty()) { playback = playback.paused(now); return true; }
        // Carry the overrun past the finished track into the following tracks of the playlist.
        long remaining = playback.position(now) - playback.durationTicks();
        long cycle = queue.stream().mapToLong(lengths::applyAsInt).sum();
        // Example: lengths A=100, B=50, C=200 and A overran by 420 ticks. The cycle is 350, so the
        // overrun reduces to 70. B is skipped, leaving 20, and C starts at offset 20.
        remaining %= Math.max(1, cycle);
        int idx = queue.indexOf(playback.discId());
        for (int count = 0; count < queue.size(); count++) {
            idx = Math.floorMod(idx + 1, queue.size());
            ResourceLocation disc = queue.get(idx);
            int duration = lengths.applyAsInt(disc);
            if (remaining < duration) { start(disc, now, remaining, true, lengths); return true; }
            remaining -= duration;
        }
        return false;
    }

    public CompoundTag toTag() {
        CompoundTag res = new CompoundTag();
        res.put("Playback", playback.toTag());
        if (selected != null) res.putUUID("Selected", selected);
        ListTag rows = new ListTag();
        for (Playlist playlist : playlists) {
            CompoundTag row = new CompoundTag(); row.putUUID("Id", playlist.id());
            row.putString("Name", playlist.name()); ListTag discs = new ListTag();
            playlist.discs().forEach(id -> discs.add(StringTag.valueOf(id.toString())));
            row.put("Discs", discs); rows.add(row);
        }
        res.put("Playlists", rows);
        return res;
    }

    /**
     * Rebuilds with limits: at most MAX_PLAYLISTS rows and MAX_TRACKS entries per row are read.
     * Rows without an id or with a repeated id are skipped, unparsable or duplicate disc ids are
     * dropped, names are cut to MAX_NAME, and the selection is kept only if it names a loaded
     * playlist.
     */
    public static MediaSession fromTag(CompoundTag tag) {
        MediaSession res = new MediaSession();
        res.playback = MediaPlaybackState.fromTag(tag.getCompound("Playback"));
        // 10 and 8 are the NBT type ids for compound and string list entries.
        ListTag rows = tag.getList("Playlists", 10);
        for (int idx = 0; idx < Math.min(rows.size(), MAX_PLAYLISTS); idx++) {
            CompoundTag row = rows.getCompound(idx);
            if (!row.hasUUID("Id") || res.playlist(row.getUUID("Id")) != null) continue;
            ArrayList<ResourceLocation> discs = new ArrayList<>();
            ListTag entries = row.getList("Discs", 8);
            for (int entry = 0; entry < Math.min(entries.size(), MAX_TRACKS); entry++) {
                ResourceLocation id = ResourceLocation.tryParse(entries.getString(entry));
                if (id != null && !discs.contains(id)) discs.add(id);
            }
            String name = row.getString("Name"); res.playlists.add(new Playlist(row.getUUID("Id"),
                    name.substring(0, Math.min(MAX_NAME, name.length())), discs));
        }
        if (tag.hasUUID("Selected") && res.playlist(tag.getUUID("Selected")) != null) res.selected = tag.getUUID("Selected");
        return res;
    }

    private Playlist required(UUID id) {
        Playlist res = playlist(id);
        if (res == null) {
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.playlist_unavailable"));
        }
        return res;
    }

    private String checkedName(String name, UUID except) {
        // Control characters are removed after stripping, and the result is compared
        // case-insensitively with every other playlist's name.
        String val = name == null ? "" : name.strip().replaceAll("[\\p{Cntrl}]", "");
        if (val.isEmpty() || val.length() > MAX_NAME) {
            throw new UserMessageException(Component.translatable("gadgetsngizmos.text.enter_a_playlist_name_1_48_characters"));
        }

        for (Playlist list : playlists) {
            if (!list.id().equals(except) && list.name().equalsIgnoreCase(val)) {
                throw new UserMessageException(Component.translatable("gadgetsngizmos.text.playlist_name_already_used"));
            }
        }
        return val;
    }

    private List<ResourceLocation> queue(List<ResourceLocation> fallback, ToIntFunction<ResourceLocation> lengths) {
        // Example: a selected playlist A,B,C in which B has length 0 gives the queue A,C.
        Playlist list = playlist(selected); return (list == null ? fallback : list.discs()).stream().filter(id -> lengths.applyAsInt(id) > 0).toList();
    }

    private void start(ResourceLocation disc, long now, long offset, boolean playing, ToIntFunction<ResourceLocation> lengths) {
        // The duration is read from lengths at start, so later changes to a disc's length do not
        // affect a track that is already playing.
        playback = new MediaPlaybackState(disc, playing, offset, now, lengths.applyAsInt(disc), playback.revision() + 1, playback.volume());
    }

    private void clearPlayback(long now) { playback = new MediaPlaybackState(null, false, 0, now, 0, playback.revision() + 1, playback.volume()); }
}
