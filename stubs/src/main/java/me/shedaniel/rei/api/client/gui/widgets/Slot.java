// Stand-in for REI: a slot of a shown recipe, written from this project's calls; not the real API.
package me.shedaniel.rei.api.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;
import me.shedaniel.math.Point;
import me.shedaniel.rei.api.common.entry.EntryStack;

public class Slot extends Widget {
    public static final int UN_MARKED = 0;
    public static final int INPUT = 1;
    public static final int OUTPUT = 2;
    private final Point point;
    private final List<EntryStack<?>> entries = new ArrayList<>();
    private int noticeMark = UN_MARKED;

    public Slot(Point point) {
        this.point = point;
    }

    public Slot entry(EntryStack<?> stack) {
        entries.add(stack);
        return this;
    }

    public Slot entries(java.util.Collection<? extends EntryStack<?>> stacks) {
        entries.addAll(stacks);
        return this;
    }

    public Slot markInput() {
        noticeMark = INPUT;
        return this;
    }

    public Slot markOutput() {
        noticeMark = OUTPUT;
        return this;
    }

    public Point getPoint() {
        return point;
    }

    public List<EntryStack<?>> getEntries() {
        return entries;
    }

    public int getNoticeMark() {
        return noticeMark;
    }
}
