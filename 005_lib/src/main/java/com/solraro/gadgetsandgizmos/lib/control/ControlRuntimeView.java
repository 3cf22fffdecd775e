/*
 * Wraps a ControlComputer with caller-supplied decoders. Presentation nodes are decoded from the
 * controller's NBT list into N and reused by graph revision. Inputs and outputs are exposed as
 * maps that decode values to V. Change queries go to the controller by value revision, so a caller
 * reads liveValueRevision once and later asks for the changes since that number.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.util.MappedValueView;
import com.solraro.gadgetsandgizmos.lib.util.RevisionSnapshotCache;
import com.solraro.gadgetsandgizmos.lib.util.ValueChangeJournal;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Read session over an active control computer.
 *
 * <p>Decoded presentation nodes are cached until
 * {@link ControlComputer#getActiveGraphRevision()} changes; live values are
 * delivered as mapped views and change deltas.
 */
public final class ControlRuntimeView<N, V> {
    private final ControlComputer controller;
    private final Function<CompoundTag, N> readNode;
    private final Function<CompoundTag, V> readValue;
    private final RevisionSnapshotCache<List<N>> nodes = new RevisionSnapshotCache<>();

    public ControlRuntimeView(ControlComputer controller,
            Function<CompoundTag, N> readNode,
            Function<CompoundTag, V> readValue) {
        this.controller = Objects.requireNonNull(controller);
        this.readNode = Objects.requireNonNull(readNode);
        this.readValue = Objects.requireNonNull(readValue);
    }

    /** Nodes in the order the controller's presentation list declares them. */
    public List<N> presentationNodes() {
        // The tag is fetched on every call and handed to the cache together with the current graph
        // revision, and the decoding lambda only runs when the cache rebuilds. Every list entry
        // must be a CompoundTag or the cast throws. The produced list is unmodifiable.
        ListTag tag = controller.controlPresentationNodes();
        return nodes.get(tag, controller.getActiveGraphRevision(),
                () -> tag.stream().map(raw -> readNode.apply((CompoundTag) raw)).toList());
    }

    public Map<String, V> liveInputsView() {
        return new MappedValueView<>(controller.controlInputs(), readValue);
    }

    public Map<String, V> liveOutputsView() {
        return new MappedValueView<>(controller.controlOutputs(), readValue);
    }

    public long liveValueRevision() {
        return controller.controlValueRevision();
    }

    public ValueChangeJournal.Changes<String> inputChangesSince(long revision) {
        return controller.controlInputChanges(revision);
    }

    public ValueChangeJournal.Changes<String> outputChangesSince(long revision) {
        return controller.controlOutputChanges(revision);
    }
}
