/*
 * Keeps the authoritative copy of a shared graph document that up to 32 players edit together,
 * along with their live cursors. Each player's edit arrives with a per-player command number and
 * the revision it was based on. The edit is merged into a copy, passed through a caller-supplied
 * validator and diffed against the current document; if anything changed, it is stored under a new
 * revision. Accepted changes go into a bounded history so lagging clients can catch up through
 * changes(). A separate presence revision counts joins, leaves and cursor moves. Fields named in
 * localFields are stripped at every entry point and never stored.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDocumentPatch;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;

public final class GraphCollaboration {
    /**
     * HISTORY bounds how far back an edit's base may lie (4096 revisions) and how long deletion
     * records live. The history queue itself keeps only HISTORY / 8 = 512 changes.
     */
    private static final int MAX_PEERS = 32, HISTORY = 4096;

    public record Change(
        long base,
        long revision,
        UUID author,
        long command,
        CompoundTag patch
    ) {
        /**
         * The patch is copied so later changes to the caller's tag cannot alter a stored history
         * entry.
         */
        public Change {
            patch = patch.copy();
        }
    }

    public record Cursor(
        UUID player,
        String name,
        String scope,
        double x,
        double y,
        int color,
        long tick
    ) {
        /**
         * Rejects names over 64 characters, scopes over 256, and coordinates that are non-finite
         * or beyond ±10,000,000. Color and tick are taken as given.
         */
        public Cursor(UUID player, String name, String scope, double x, double y, int color, long tick) {
            this.player = Objects.requireNonNull(player);
            this.name = Objects.requireNonNull(name);
            this.scope = Objects.requireNonNull(scope);
            if (
                name.length() > 64 ||
                scope.length() > 256 ||
                !Double.isFinite(x) ||
                !Double.isFinite(y) ||
                Math.abs(x) > 10_000_000 ||
                Math.abs(y) > 10_000_000
            ) {
                throw new IllegalArgumentException("Invalid graph cursor");
            }
            this.x = x;
            this.y = y;
            this.color = color;
            this.tick = tick;
        }
    }

    private final Set<String> localFields;

    /**
     * Maps each member to the last command number accepted from it. A new member starts at -1, so
     * its first command may be 0.
     */
    private final Map<UUID, Long> commands = new HashMap<>();

    private final Map<UUID, Cursor> cursors = new LinkedHashMap<>();

    /**
     * Maps a record path to the revision that deleted it. This lets an edit based on an older
     * revision be kept from touching a record deleted after that base.
     */
    private final Map<String, Long> deleted = new HashMap<>();

    private final ArrayDeque<Change> history = new ArrayDeque<>();

    private CompoundTag document;

    /**
     * historyFloor rises when deletion records are dropped wholesale, so edits based below it are
     * refused. historyBytes is the summed patch size of the history queue.
     */
    private long revision, presenceRevision, historyFloor, historyBytes;

    public GraphCollaboration(CompoundTag initial, Set<String> localFields) {
        this.localFields = Set.copyOf(localFields);

        document = initial.copy();

        this.localFields.forEach(document::remove);
    }

    public boolean join(UUID player) {
        if (commands.containsKey(player)) return true;

        // Returns false once 32 members are present. A player already joined gets true without
        // being counted again.
        if (commands.size() >= MAX_PEERS) return false;

        commands.put(player, -1L);

        presenceRevision++;

        return true;
    }

    public void leave(UUID player) {
        if (commands.remove(player) != null) {
            cursors.remove(player);

            presenceRevision++;
        }
    }

    public boolean contains(UUID player) {
        return commands.containsKey(player);
    }

    public boolean empty() {
        return commands.isEmpty();
    }

    public int members() {
        return commands.size();
    }

    public long revision() {
        return revision;
    }

    public long presenceRevision() {
        return presenceRevision;
    }

    public long acknowledged(UUID player) {
        return commands.getOrDefault(player, -1L);
    }

    public CompoundTag snapshot() {
        return document.copy();
    }

    public List<Cursor> cursors() {
        return List.copyOf(cursors.values());
    }

    /**
     * Returns null when the history cannot cover the gap, meaning the caller needs a full snapshot
     * instead, and an empty list when after equals the current revision. For example, if the
     * oldest kept change has base 40, asking after 39 gives null, while after 40 returns every
     * kept change.
     */
    public List<Change> changes(long after) {
        if (
            after < 0 ||
            after > revision ||
            (after < revision && history.isEmpty()) ||
            (!history.isEmpty() && after < history.getFirst().base())
        ) return null;

        return history.stream().filter(change -> change.revision() > after).toList();
    }

    /**
     * Replaces the whole document from the server side. The returned change has no author and
     * command -1, and the revision only advances when the diff is non-empty.
     */
    public Change replace(CompoundTag next) {
        next = next.copy();

        localFields.forEach(next::remove);

        CompoundTag patch = GraphDocumentPatch.between(document, next, localFields);

        long before = revision;

        if (!patch.isEmpty()) {
            document = next;

            revision++;

            for (String path : GraphDocumentPatch.deletedRecords(patch)) deleted.put(path, revision);

            trimDeleted();

            remember(new Change(before, revision, null, -1, patch));
        }

        return new Change(before, revision, null, -1, patch);
    }

    /**
     * Returns null for a non-member, a command number not above the last accepted one, a base
     * older than the retained window or newer than the current revision, a patch over 4 MiB, or a
     * validator that returns null. Example: at revision 5000 with historyFloor 0, the lowest
     * accepted base is 904.
     */
    public Change edit(
        UUID player,
        long command,
        long base,
        CompoundTag patch,
        UnaryOperator<CompoundTag> validate
    ) {
        Long last = commands.get(player);

        if (
            last == null ||
            command <= last ||
            base < Math.max(historyFloor, revision - HISTORY) ||
            base > revision ||
            patch.sizeInBytes() > 4 * 1024 * 1024
        ) return null;

        CompoundTag candidate = document.copy();

        // The predicate reports, per path, whether no deletion newer than base is recorded; paths
        // never deleted map to -1. This judges a stale edit against what its author could see.
        GraphDocumentPatch.apply(candidate, patch, path -> deleted.getOrDefault(path, -1L) <= base);

        // Local fields are removed both before and after validation, so neither the patch nor the
        // validator can bring them in.
        localFields.forEach(candidate::remove);

        candidate = validate.apply(candidate);

        if (candidate == null) return null;

        localFields.forEach(candidate::remove);

        CompoundTag change = GraphDocumentPatch.between(document, candidate, localFields);

        long previous = revision;

        if (!change.isEmpty()) {
            document = candidate.copy();

            revision++;

            for (String path : GraphDocumentPatch.deletedRecords(change)) deleted.put(path, revision);

            trimDeleted();
        }

        // The command counts as accepted even when it changed nothing, so the player's client can
        // drop it.
        commands.put(player, command);

        Change result = new Change(previous, revision, player, command, change);

        if (!change.isEmpty()) remember(result);

        return result;
    }

    private void remember(Change change) {
        history.addLast(change);

        historyBytes += change.patch().sizeInBytes();

        // Evicts the oldest entries until at most 512 remain and their patches total at most 8
        // MiB. After that, changes() returns null for clients behind the new oldest base.
        while (history.size() > HISTORY / 8 || historyBytes > 8 * 1024 * 1024) {
            historyBytes -= history.removeFirst().patch().sizeInBytes();
        }
    }

    private void trimDeleted() {
        // Deletion records older than the edit window are dropped first. If more than 65,536
        // remain, they are all cleared and historyFloor moves to the current revision, since edits
        // based earlier could no longer be checked against them.
        deleted.values().removeIf(value -> value < revision - HISTORY);

        if (deleted.size() > HISTORY * 16) {
            deleted.clear();
            historyFloor = revision;
        }
    }

    public boolean cursor(
        UUID player,
        String name,
        String scope,
        double x,
        double y,
        int color,
        long tick
    ) {
        if (!commands.containsKey(player)) return false;

        Cursor next = new Cursor(player, name, scope, x, y, color, tick);

        Cursor prev = cursors.get(player);

        // Throttles updates arriving less than two ticks after the previous one: with a stored
        // tick of 100, a cursor at 101 is ignored and one at 102 is taken. A tick lower than the
        // stored one passes. The Cursor is built first, so invalid input throws even when
        // throttled.
        if (prev != null && tick >= prev.tick() && tick - prev.tick() < 2) return false;

        // A cursor at the same place and scope only refreshes the stored tick. This keeps it from
        // expiring without bumping the presence revision.
        if (prev != null && prev.scope().equals(scope) && prev.x() == x && prev.y() == y) {
            cursors.put(player, next);

            return false;
        }

        cursors.put(player, next);

        presenceRevision++;

        return true;
    }

    public void expireCursors(long tick) {
        // Drops cursors more than 60 ticks old and those stamped later than the given tick.
        if (cursors.values().removeIf(cursor -> tick < cursor.tick() || tick - cursor.tick() > 60)) {
            presenceRevision++;
        }
    }

}
