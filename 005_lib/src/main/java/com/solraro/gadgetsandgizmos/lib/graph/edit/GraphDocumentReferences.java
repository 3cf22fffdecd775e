/*
 * Keeps stale CompoundTag objects in step with the live entries of a keyed map. bind makes an
 * outdated tag mirror its replacement and snapshots a baseline. capture diffs each tag against its
 * baseline with GraphDocumentPatch, applies that patch to the entry now under its key, copies the
 * result back into the tag and takes a fresh baseline. Tags are held weakly, and aliases whose tag
 * has been collected are pruned on every call.
 */
package com.solraro.gadgetsandgizmos.lib.graph.edit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/** Tracks weakly held tags that stand in for document entries, so edits made through them reach the document. */
public final class GraphDocumentReferences {
	private static final class Alias {
		final String key;
		final WeakReference<CompoundTag> reference;
		CompoundTag baseline;

		Alias(final String key, final CompoundTag data) {
			this.key = key;
			reference = new WeakReference<>(data);
			// bind replaces this copy once the tag has been overwritten, so the baseline always
			// matches the tag's contents at its last sync.
			baseline = data.copy();
		}
	}

	private final List<Alias> aliases = new ArrayList<>();

	/** Rebinds a live tag to the contents of its replacement, unless it is already tracked. */
	public void bind(final String key, final CompoundTag previous, final CompoundTag next) {
		if (previous == next) return;
		aliases.removeIf(alias -> alias.reference.get() == null);
		for (final Alias alias : aliases) {
			// A tag that is already tracked keeps its alias and is not overwritten again, so edits
			// made through it survive until the next capture.
			if (alias.reference.get() == previous) return;
		}
		final Alias alias = new Alias(key, previous);
		aliases.add(alias);
		replace(previous, next);
		alias.baseline = next.copy();
	}

	/** Applies edits made through aliases to `current`, then resyncs each alias with its entry. */
	public void capture(final Map<String, CompoundTag> current) {
		// Two passes: apply every alias delta first, then reconcile whole-document aliases.
		aliases.removeIf(alias -> alias.reference.get() == null || !current.containsKey(alias.key));
		for (final Alias alias : aliases) {
			final CompoundTag reference = alias.reference.get();
			final CompoundTag target = current.get(alias.key);
			if (reference == null || reference == target) continue;
			GraphDocumentPatch.apply(target, GraphDocumentPatch.between(alias.baseline, reference));
		}
		for (final Alias alias : aliases) {
			final CompoundTag reference = alias.reference.get();
			final CompoundTag target = current.get(alias.key);
			if (reference == null || reference == target) continue;
			if (!reference.equals(target)) replace(reference, target);
			alias.baseline = target.copy();
		}
	}

	public void clear() {
		aliases.clear();
	}

	private static void replace(final CompoundTag target, final CompoundTag source) {
		// The keys are copied first, because removing entries while iterating the tag's live key
		// set could fail.
		for (final String key : Set.copyOf(target.getAllKeys())) target.remove(key);
		target.merge(source.copy());
	}
}
