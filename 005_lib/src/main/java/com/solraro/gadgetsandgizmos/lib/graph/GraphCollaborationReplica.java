/*
 * Mirrors a collaborative graph document on the client side. It keeps the last document confirmed
 * by the server (canonical) and an optimistic view that replays queued local edits on top of it.
 * edit() queues changes and next() hands out at most one command at a time. receive(),
 * acknowledge(), reset() and reject() update the canonical state and drop settled commands, then
 * rebase() rebuilds the optimistic view.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDocumentPatch;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public final class GraphCollaborationReplica {
    public record Command(long id, long base, CompoundTag patch) {
    }

    /**
     * before is the optimistic document just before this command applied, refreshed on every
     * rebase. created is the revision the command was based on and is sent as its base.
     */
    private static final class Pending {
        final long id, created;

        CompoundTag before, patch;

        boolean sent;

        Pending(long id, long created, CompoundTag before, CompoundTag patch) {
            this.id = id;
            this.created = created;
            this.before = before;
            this.patch = patch;
        }
    }

    private final Set<String> localFields;

    private final ArrayDeque<Pending> pending = new ArrayDeque<>();

    private final Map<String, Long> deleted = new HashMap<>();

    private CompoundTag canonical, optimistic;

    private long revision, commands;


    public GraphCollaborationReplica(
        CompoundTag initial,
        long revision,
        Set<String> localFields
    ) {
        this.localFields = Set.copyOf(localFields);
        canonical = initial.copy();

        this.localFields.forEach(canonical::remove);

        optimistic = canonical.copy();
        this.revision = revision;
    }

    public long revision() {
        return revision;
    }

    public boolean pending() {
        return !pending.isEmpty();
    }

    public CompoundTag document() {
        return optimistic.copy();
    }

    public void edit(CompoundTag desired) {
        CompoundTag change = GraphDocumentPatch.between(optimistic, desired, localFields);

        if (change.isEmpty()) return;

        Pending last = pending.peekLast();

        // An unsent tail command is widened to cover the new edit by diffing from its own starting
        // document, so repeated edits between sends become one command. If the result is empty,
        // the edits cancelled out and the command is dropped.
        if (last != null && !last.sent) {
            last.patch = GraphDocumentPatch.between(last.before, desired, localFields);
            if (last.patch.isEmpty()) pending.removeLast();
        }
        else {
            pending.add(
                new Pending(++commands, revision, optimistic.copy(), change)
            );
        }

        optimistic = desired.copy();
        localFields.forEach(optimistic::remove);
    }

    public Command next() {
        Pending first = pending.peekFirst();

        // Only the head is sent, and nothing more is returned until it is acknowledged or removed,
        // so one command is in flight at a time.
        if (first == null || first.sent) return null;

        first.sent = true;

        return new Command(first.id, first.created, first.patch.copy());
    }

    public boolean awaitingAcknowledgement(long command) {
        return !pending.isEmpty() && pending.peekFirst().id <= command;
    }

    public boolean acknowledge(long command) {
        if (!awaitingAcknowledgement(command)) return false;

        while (!pending.isEmpty() && pending.peekFirst().id <= command) pending.removeFirst();

        rebase();

        return true;
    }

    public boolean receive(
        long base,
        long nextRevision,
        CompoundTag patch,
        long acknowledged
    ) {
        // Updates must chain exactly from the current revision. A mismatch returns false, leaving
        // the caller to fetch a snapshot and call reset().
        if (base != revision || nextRevision < revision) return false;

        // An update with the same revision and an empty patch carries only an acknowledgement.
        if (nextRevision == revision && patch.isEmpty()) {
            acknowledge(acknowledged);

            return true;
        }

        GraphDocumentPatch.apply(canonical, patch);

        for (String path : GraphDocumentPatch.deletedRecords(patch)) deleted.put(path, nextRevision);

        revision = nextRevision;

        while (!pending.isEmpty() && pending.peekFirst().id <= acknowledged) pending.removeFirst();

        rebase();

        return true;
    }

    public void reset(CompoundTag snapshot, long revision) {
        reset(snapshot, revision, -1);
    }

    public void reset(CompoundTag snapshot, long revision, long acknowledged) {
        canonical = snapshot.copy();

        localFields.forEach(canonical::remove);

        this.revision = revision;

        while (!pending.isEmpty() && pending.peekFirst().id <= acknowledged) pending.removeFirst();

        // Commands still pending after a reset are marked unsent, so they are issued again against
        // the new snapshot.
        pending.forEach(command -> command.sent = false);

        rebase();
    }

    public void reject(long id) {
        pending.removeIf(command -> command.id == id);
        rebase();
    }

    private void rebase() {
        optimistic = canonical.copy();

        for (Pending command : pending) {
            command.before = optimistic.copy();

            // A command may only affect paths that were not deleted after its own base revision.
            GraphDocumentPatch.apply(
                optimistic,
                command.patch,
                path -> deleted.getOrDefault(path, -1L) <= command.created
            );
        }

        // Deletion records more than 4096 revisions old are discarded here.
        deleted.values().removeIf(value -> value < revision - 4096);
    }

}
