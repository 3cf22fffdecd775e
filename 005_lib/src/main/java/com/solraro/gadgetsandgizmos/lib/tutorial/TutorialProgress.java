/*
 * Keeps a cursor over a tutorial's steps, where a predicate evaluated once at construction decides
 * which steps are shown. The cursor always rests on a shown step or at steps().size(), which means
 * complete. next moves forward only when all of the current step's requirements pass, and back
 * returns to the nearest earlier shown step.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.util.Objects;
import java.util.function.Predicate;

/** Walks a tutorial in order and permits backtracking only to shown steps. */
public final class TutorialProgress {
    private final GuidedTutorial tutorial;
    private final boolean[] shown;
    /**
     * A raw position among all steps, hidden ones included.
     */
    private int index;

    public TutorialProgress(GuidedTutorial tutorial) { this(tutorial, step -> true); }

    public TutorialProgress(GuidedTutorial tutorial, Predicate<GuidedTutorial.Step> shows) {
        this.tutorial = Objects.requireNonNull(tutorial);
        shown = new boolean[tutorial.steps().size()];
        for (int idx = 0; idx < shown.length; idx++) shown[idx] = shows.test(tutorial.steps().get(idx));
        index = forward(0);
    }

    public int index() {
        int res = 0;
        // Counts the shown steps before the cursor; with shown [true, false, true] and index 2
        // this gives 1.
        for (int idx = 0; idx < Math.min(index, shown.length); idx++) if (shown[idx]) res++;
        return res;
    }

    public int count() {
        int res = 0;
        for (boolean val : shown) if (val) res++;
        return res;
    }

    public boolean complete() { return index >= shown.length; }

    /**
     * Once complete, this keeps returning the last step.
     */
    public GuidedTutorial.Step step() { return tutorial.steps().get(Math.min(index, shown.length - 1)); }

    public boolean ready(Predicate<GuidedTutorial.Requirement> test) {
        return !complete() && step().require().stream().allMatch(test);
    }

    public boolean next(Predicate<GuidedTutorial.Requirement> test) {
        if (!ready(test)) return false;
        index = forward(index + 1);
        return true;
    }

    public boolean back() {
        // Starting from min(index, length) lets back leave the completed state and land on the
        // last shown step.
        for (int idx = Math.min(index, shown.length) - 1; idx >= 0; idx--) if (shown[idx]) { index = idx; return true; }
        return false;
    }

    private int forward(int from) {
        int idx = from;
        while (idx < shown.length && !shown[idx]) idx++;
        return idx;
    }
}
