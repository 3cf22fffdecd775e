/*
 * Wraps CompoundTagHistory as a collection of typed documents, using the given functions to
 * convert to and from tags. Index 0 is the newest document: push and pop work at the newest end,
 * add and removeLast at the oldest end, and iteration runs from newest to oldest. Every read
 * decodes a tag rebuilt from the deltas.
 */
package com.solraro.gadgetsandgizmos.lib.nbt;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

/** Bounded history of documents stored as delta-compressed CompoundTags. */
public final class DocumentHistory<T> extends AbstractCollection<T> {
    private final CompoundTagHistory history;
    private final Function<T, CompoundTag> encode;
    private final Function<CompoundTag, T> decode;

    public DocumentHistory(int capacity, Function<T, CompoundTag> encode, Function<CompoundTag, T> decode) {
        this.history = new CompoundTagHistory(capacity);
        this.encode = encode;
        this.decode = decode;
    }

    /** Adds the next chronological document and discards old versions beyond the configured capacity. */
    public void push(T document) {
        history.push(encode.apply(document));
    }

    /** Removes and reconstructs the newest retained document. */
    public T pop() {
        if (isEmpty()) throw new NoSuchElementException();
        // The document is decoded before removal, because removal discards that version.
        var result = decode.apply(history.get(0));
        history.remove(0);
        return result;
    }

    public T pollFirst() {
        // Returns null instead of throwing when the history is empty.
        return isEmpty() ? null : pop();
    }

    public T removeLast() {
        if (isEmpty()) throw new NoSuchElementException();
        int index = history.size() - 1;
        var result = decode.apply(history.get(index));
        history.remove(index);
        return result;
    }

    @Override
    public boolean add(T document) {
        // The document is added as the oldest version. When the history is full it is dropped at
        // once, yet this still returns true.
        history.append(encode.apply(document));
        return true;
    }

    @Override
    public int size() {
        return history.size();
    }

    @Override
    public void clear() {
        history.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<>() {
            private int index;

            @Override
            public boolean hasNext() {
                // The live size is read on every call, and the iterator has no remove, so
                // Collection.remove on a present element throws UnsupportedOperationException.
                return index < history.size();
            }

            @Override
            public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                // Each step rebuilds its version from the newest, so a full pass applies a number
                // of deltas that grows quadratically with size.
                return decode.apply(history.get(index++));
            }
        };
    }
}
