// Stand-in for REI: the alternatives one slot shows, written from this project's calls; not the real API.
package me.shedaniel.rei.api.common.entry;

import java.util.AbstractList;
import java.util.List;

public final class EntryIngredient extends AbstractList<EntryStack<?>> {
    private final List<EntryStack<?>> stacks;

    private EntryIngredient(List<EntryStack<?>> stacks) {
        this.stacks = stacks;
    }

    public static EntryIngredient of(List<? extends EntryStack<?>> stacks) {
        return new EntryIngredient(List.copyOf(stacks));
    }

    public static EntryIngredient of(EntryStack<?> stack) {
        return new EntryIngredient(List.of(stack));
    }

    @Override
    public EntryStack<?> get(int index) {
        return stacks.get(index);
    }

    @Override
    public int size() {
        return stacks.size();
    }
}
