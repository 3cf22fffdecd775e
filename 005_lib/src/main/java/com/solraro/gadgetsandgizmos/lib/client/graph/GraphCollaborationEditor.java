/*
 * Keeps one player's view of a shared graph document in step with the server while letting local
 * edits show at once. The screen calls tick each client tick. tick records the host's current
 * document as a local edit, sends queued edit commands and cursor updates on every second tick,
 * and runs deferred actions once nothing is pending. receive takes server messages:
 * acknowledgements, rejections, full snapshots and incremental changes. It rebases them through
 * the replica and hands the merged document back to the host only when it changed. Presence data
 * from the same messages feeds render, which draws other players' cursors.
 */
package com.solraro.gadgetsandgizmos.lib.client.graph;

import com.solraro.gadgetsandgizmos.lib.graph.GraphCollaborationReplica;
import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDocumentPatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Player-scoped optimistic editor for collaborative graph screens. */
public final class GraphCollaborationEditor {
    private final Host host;
    private final Set<String> localFields;
    /**
     * Null until the first full snapshot arrives; every other method treats null as inactive and
     * does nothing.
     */
    private GraphCollaborationReplica replica;
    /**
     * Raw presence list as last received, kept alongside the parsed records so presence() can hand
     * out copies.
     */
    private ListTag presence = new ListTag();
    private List<Presence> visiblePresence = List.of();

    public interface Host {
        CompoundTag document();

        CompoundTag initialDocument();

        void apply(CompoundTag document);

        void send(CompoundTag request);

        void rejected();

        void disabled();

        UUID player();
    }

    private record Presence(UUID player, String name, String scope,
            double x, double y, int color) {
    }
    /**
     * Actions held until the replica has no unacknowledged commands; tick runs at most one per
     * call, in the order they were added.
     */
    private final ArrayDeque<Runnable> afterAcknowledged = new ArrayDeque<>();
    private int ticks;
    private long cursorFrames;
    private String scope = "";
    private String sentScope = "";
    /**
     * NaN until cursor is first called, which keeps tick from sending a cursor before any position
     * is known.
     */
    private double x = Double.NaN;
    private double y = Double.NaN;
    private double sentX = Double.NaN;
    private double sentY = Double.NaN;

    public GraphCollaborationEditor(Host host, Set<String> localFields) {
        this.host = Objects.requireNonNull(host);
        this.localFields = Set.copyOf(localFields);
    }

    /**
     * Leaves the cursor position and tick counter untouched, so a later snapshot resumes cursor
     * sending where it left off.
     */
    public void reset() {
        replica = null;
        presence.clear();
        visiblePresence = List.of();
        afterAcknowledged.clear();
    }

    public boolean active() { return replica != null; }
    public boolean pending() { return active() && replica.pending(); }
    public long revision() { return active() ? replica.revision() : -1L; }
    public long cursorFrames() { return cursorFrames; }
    public ListTag presence() { return presence.copy(); }

    /**
     * Hands the host's current document to the replica as the desired local state; called before
     * any remote change is merged so unsent edits are not lost.
     */
    public void capture() {
        if (active()) {
            replica.edit(host.document());
        }
    }

    public void afterAcknowledged(Runnable action) {
        afterAcknowledged.add(Objects.requireNonNull(action));
    }

    public void cursor(String scope, double x, double y) {
        // Invalid input is dropped silently and the previous cursor is kept.
        if (scope == null || scope.length() > 256 || !Double.isFinite(x) || !Double.isFinite(y)) return;
        this.scope = scope;
        this.x = x;
        this.y = y;
    }

    public void tick() {
        if (!active()) {
            return;
        }
        capture();
        ticks++;
        // Edits and cursors go out at most every second tick.
        if (ticks % 2 == 0) {
            GraphCollaborationReplica.Command command = replica.next();
            if (command != null) {
                CompoundTag message = new CompoundTag();
                message.putString("Kind", "Edit");
                message.putLong("Command", command.id());
                message.putLong("Base", command.base());
                message.put("Delta", command.patch());
                host.send(message);
            }
            // A cursor is sent when the scope changed, when none was sent yet, or when either axis
            // moved more than 0.25. For example, x 10.0 against a sent 10.2 does not qualify.
            // Every twentieth tick resends regardless, since that tick is also even.
            if (Double.isFinite(x) && (!scope.equals(sentScope) || Double.isNaN(sentX)
                    || Math.abs(x - sentX) > 0.25 || Math.abs(y - sentY) > 0.25
                    || ticks % 20 == 0)) {
                sentScope = scope;
                sentX = x;
                sentY = y;
                CompoundTag message = new CompoundTag();
                message.putString("Kind", "Cursor");
                message.putString("Scope", scope);
                message.putDouble("X", x);
                message.putDouble("Y", y);
                host.send(message);
            }
        }
        if (!pending() && !afterAcknowledged.isEmpty()) {
            afterAcknowledged.removeFirst().run();
        }
    }

    public void receive(CompoundTag message) {
        // A missing Enabled flag reads as false, so it also disables the editor.
        if (!message.getBoolean("Enabled")) {
            reset();
            host.disabled();
            return;
        }
        long revision = message.getLong("Revision");
        boolean changed = false;
        // Type 10 is the NBT compound tag id, so only compound entries are read.
        ListTag edits = message.getList("Changes", 10);
        // Fast path for an acknowledgement-only message at the revision already held. Nothing
        // remote changed, so the host is updated only if acknowledging altered the replica's
        // document.
        if (active() && !message.getBoolean("Full")
                && !message.contains("Rejected") && edits.isEmpty()
                && revision == replica.revision()) {
            long acknowledged = message.getLong("Acknowledged");
            if (replica.awaitingAcknowledgement(acknowledged)) {
                capture();
                CompoundTag before = replica.document();
                replica.acknowledge(acknowledged);
                CompoundTag next = replica.document();
                if (!before.equals(next)) {
                    host.apply(next);
                }
            }
            receivePresence(message);
            return;
        }
        if (!active()) {
            if (!message.getBoolean("Full")) {
                return;
            }
            // First snapshot: edits the player made before joining are taken as the difference
            // between the host's initial and current documents. They are replayed onto the server
            // baseline, so they become pending local edits instead of being overwritten.
            CompoundTag baseline = message.getCompound("Document");
            CompoundTag local = GraphDocumentPatch.between(host.initialDocument(), host.document(), localFields);
            replica = new GraphCollaborationReplica(baseline, revision, localFields);
            CompoundTag desired = baseline.copy();
            GraphDocumentPatch.apply(desired, local);
            replica.edit(desired);
            changed = true;
        } else {
            // Recording local state first lets the replica rebase it over the rejection, reset or
            // changes below.
            capture();
            if (message.contains("Rejected")) {
                replica.reject(message.getLong("Rejected"));
                changed = true;
                host.rejected();
            }
            if (message.getBoolean("Full")) {
                replica.reset(message.getCompound("Document"), revision, message.getLong("Acknowledged"));
                changed = true;
            } else {
                // Changes are applied in order. If the replica refuses one, the editor asks for a
                // full resync and returns before presence or host.apply run. Changes accepted
                // before the failure stay in the replica but reach the host only with a later
                // message.
                for (int index = 0; index < edits.size(); index++) {
                    CompoundTag edit = edits.getCompound(index);
                    if (!replica.receive(edit.getLong("Base"), edit.getLong("Revision"),
                            edit.getCompound("Delta"), -1L)) {
                        CompoundTag request = new CompoundTag();
                        request.putString("Kind", "Resync");
                        host.send(request);
                        return;
                    }
                    changed = true;
                }
                boolean awaiting = replica.pending();
                CompoundTag beforeAcknowledged = awaiting ? replica.document() : null;
                // The acknowledgement is applied through an empty change at the current revision;
                // the per-change calls above pass -1 instead.
                replica.receive(replica.revision(), replica.revision(), new CompoundTag(),
                        message.getLong("Acknowledged"));
                if (awaiting && !beforeAcknowledged.equals(replica.document())) changed = true;
            }
        }
        receivePresence(message);
        if (changed) {
            host.apply(replica.document());
        }
    }

    private void receivePresence(CompoundTag message) {
        // Type 9 is the NBT list tag id. Without a Presence list the previous presence is kept.
        if (!message.contains("Presence", 9)) return;
        presence = message.getList("Presence", 10).copy();
        // Entries without a player id are skipped.
        ArrayList<Presence> cursors = new ArrayList<>(presence.size());
        for (int index = 0; index < presence.size(); index++) {
            CompoundTag cursor = presence.getCompound(index);
            if (cursor.hasUUID("Player")) {
                cursors.add(new Presence(cursor.getUUID("Player"), cursor.getString("Name"),
                        cursor.getString("Scope"), cursor.getDouble("X"),
                        cursor.getDouble("Y"), cursor.getInt("Color")));
            }
        }
        visiblePresence = List.copyOf(cursors);
    }

    public void render(GuiGraphics graphics, Font font, String scope,
            DoubleUnaryOperator screenX, DoubleUnaryOperator screenY) {
        if (!active() || host.player() == null) {
            return;
        }
        for (Presence cursor : visiblePresence) {
            // The local player's own cursor and cursors in other scopes are skipped. Coordinates
            // are mapped through the caller's functions and truncated to whole pixels.
            if (!cursor.player().equals(host.player()) && scope.equals(cursor.scope())) {
                GraphCollaboratorCursor.render(graphics, font, cursor.name(),
                        (int) screenX.applyAsDouble(cursor.x()),
                        (int) screenY.applyAsDouble(cursor.y()), cursor.color());
                cursorFrames++;
            }
        }
    }
}
