/*
 * Holds a graph value as either a tag or plain text, letting copies share one Snapshot until one
 * of them calls mutableTag, at which point that instance takes its own copy. The Snapshot builds
 * the tag from text only when it is needed and caches the text, byte size and hash, so reads of
 * shared values are cheap.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.nbt.TextTagAccess;

import net.minecraft.nbt.CompoundTag;

// Payload that shares an immutable snapshot between copies and only makes a
// private mutable tag once mutableTag() is called.
public final class GraphValuePayload {
	private Snapshot snapshot;
	private CompoundTag mutable;

	private GraphValuePayload(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	public static GraphValuePayload capture(CompoundTag tag) {
		// The input is copied, so later changes by the caller never reach the snapshot.
		return new GraphValuePayload(new Snapshot(tag == null ? new CompoundTag() : tag.copy(), null));
	}

	public static GraphValuePayload text(String text) {
		return new GraphValuePayload(new Snapshot(null, text == null ? "" : text));
	}

	public GraphValuePayload copy() {
		// An unmutated payload shares its snapshot; a mutated one is captured into a fresh
		// snapshot, so the two diverge afterwards.
		return mutable == null ? new GraphValuePayload(snapshot) : capture(mutable);
	}

	public CompoundTag readTag() {
		// The snapshot tag returned here is shared by all copies, so callers must not modify it;
		// mutableTag or copyTag serve that purpose.
		return mutable == null ? snapshot.tag() : mutable;
	}

	public CompoundTag mutableTag() {
		if (mutable == null) {
			mutable = snapshot.tag().copy();
			snapshot = null;
		}
		return mutable;
	}

	public CompoundTag copyTag() {
		return readTag().copy();
	}

	public boolean mutable() {
		return mutable != null;
	}

	public String text() {
		if (mutable != null) return TextTagAccess.get(mutable, "Value");
		String text = snapshot.text;
		if (text == null) {
			text = TextTagAccess.get(snapshot.tag(), "Value");
			snapshot.text = text;
		}
		return text;
	}

	public int sizeInBytes() {
		if (mutable != null) return mutable.sizeInBytes();
		if (snapshot.bytes < 0) snapshot.bytes = snapshot.tag().sizeInBytes();
		return snapshot.bytes;
	}

	@Override
	public int hashCode() {
		if (mutable != null) return mutable.hashCode();
		if (!snapshot.hashed) {
			snapshot.hash = snapshot.tag().hashCode();
			snapshot.hashed = true;
		}
		return snapshot.hash;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof GraphValuePayload value)) return false;
		// Two unmutated copies of one payload are equal without comparing tags; otherwise the hash
		// check avoids most full tag comparisons.
		if (mutable == null && value.mutable == null && snapshot == value.snapshot) return true;
		return hashCode() == value.hashCode() && readTag().equals(value.readTag());
	}

	private static final class Snapshot {
		private volatile CompoundTag tag;
		private volatile String text;
		private volatile int bytes = -1;
		private volatile int hash;
		private volatile boolean hashed;

		private Snapshot(CompoundTag tag, String text) {
			this.tag = tag;
			this.text = text;
		}

		private CompoundTag tag() {
			CompoundTag current = tag;
			if (current != null) return current;
			// A text-only snapshot builds its Value tag once under the lock, so concurrent readers
			// never see two different tags.
			synchronized (this) {
				if (tag == null) {
					CompoundTag encoded = new CompoundTag();
					TextTagAccess.put(encoded, "Value", text);
					tag = encoded;
				}
				return tag;
			}
		}
	}
}
