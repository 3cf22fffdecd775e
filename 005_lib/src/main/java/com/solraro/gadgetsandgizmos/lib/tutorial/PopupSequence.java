/*
 * Queues popup requests by id and, when next is called once per tick, opens at most one popup at a
 * time over the current screen. A request stays pending until complete or cancel removes it or its
 * factory throws. The active and interrupted fields track which request is showing and the screen
 * it created, compared by identity. stableTicks counts consecutive next calls on the same eligible
 * screen, and reset clears that count whenever a popup opens, remains showing, resumes, or the
 * screen cannot take one. All public methods synchronize on the instance.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Holds popups until the current screen has stayed the same for a configured
 * number of ticks, then opens the highest-priority one (ties ordered by id).
 * A popup that gets covered by another screen is resumed once it is current again.
 */
public final class PopupSequence<S> {
    private record Request<S>(String id, int priority, Function<S, S> create) {}

    /**
     * Requests stay here while showing or interrupted, so they are removed only by complete,
     * cancel or a failed factory.
     */
    private final Map<String, Request<S>> pending = new LinkedHashMap<>();
    private final int settleTicks;
    private Request<S> active;
    private Request<S> interrupted;
    private S activeScreen;
    private S interruptedScreen;
    private S menu;
    private int stableTicks;

    public PopupSequence(int settleTicks) {
        if (settleTicks < 1) throw new IllegalArgumentException("A popup queue needs a settling interval");
        this.settleTicks = settleTicks;
    }

    public synchronized boolean enqueue(String id, int priority, Function<S, S> create) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("A popup needs an id");
        // The first request for an id wins; a later one with the same id is ignored and returns
        // false.
        return pending.putIfAbsent(id, new Request<>(id, priority, Objects.requireNonNull(create))) == null;
    }

    public synchronized boolean active(S screen) {
        return active != null && activeScreen == screen
            || interrupted != null && interruptedScreen == screen;
    }

    public synchronized int size() { return pending.size(); }

    /** Removes a popup, whether it is still waiting or already showing. */
    public synchronized boolean cancel(String id) {
        Request<S> candidate = pending.remove(id);
        if (candidate == null) return false;
        // cancel only affects requests still in pending; reset makes any newly eligible screen
        // wait the full interval again.
        if (active == candidate) {
            active = null;
            activeScreen = null;
        }
        if (interrupted == candidate) {
            interrupted = null;
            interruptedScreen = null;
        }
        reset();
        return true;
    }

    /**
     * Creates the next popup from {@code current}, or returns null while waiting.
     * Nothing is opened unless {@code eligible} is true and {@code blocked} is false.
     */
    public synchronized S next(S current, boolean eligible, boolean blocked) {
        if (active != null) {
            if (activeScreen == current) {
                // The popup is still showing.
                reset();
                return null;
            }
            // Another screen covered the popup; remember it so it can be resumed.
            interrupted = active;
            interruptedScreen = activeScreen;
            active = null;
            activeScreen = null;
        }

        if (interrupted != null && interruptedScreen == current) {
            active = interrupted;
            activeScreen = interruptedScreen;
            interrupted = null;
            interruptedScreen = null;
            reset();
            return null;
        }

        if (current == null || !eligible || blocked || pending.isEmpty()) {
            reset();
            return null;
        }
        // With settleTicks 3, three consecutive calls on screen A count 1, 2 and 3, and the popup
        // opens on the third. A switch to screen B restarts the count at 1.
        if (menu != current) {
            menu = current;
            stableTicks = 0;
        }
        if (++stableTicks < settleTicks) return null;

        // An interrupted popup whose screen is not current is reopened before any waiting request.
        // Otherwise the highest priority wins and ties go to the smallest id; for example,
        // priorities 5 "b", 5 "a" and 2 "c" pick "a".
        Request<S> request = interrupted != null ? interrupted : pending.values().stream()
            .min(Comparator.comparingInt(Request<S>::priority).reversed().thenComparing(Request::id))
            .orElseThrow();
        try {
            S popup = request.create().apply(current);
            // Returning the current screen or null would break the identity tracking that active
            // and complete rely on.
            if (popup == null || popup == current) {
                throw new IllegalArgumentException("A popup must create a separate screen");
            }
            active = request;
            activeScreen = popup;
            interrupted = null;
            interruptedScreen = null;
            reset();
            return popup;
        } catch (RuntimeException | Error failure) {
            pending.remove(request.id());
            if (interrupted == request) {
                interrupted = null;
                interruptedScreen = null;
            }
            reset();
            // Drop the failing request so it is not retried every tick.
            throw failure;
        }
    }

    public synchronized boolean complete(S screen) {
        if (!active(screen)) return false;
        pending.remove(active != null ? active.id() : interrupted.id());
        active = null;
        activeScreen = null;
        interrupted = null;
        interruptedScreen = null;
        reset();
        return true;
    }

    private void reset() {
        menu = null;
        stableTicks = 0;
    }
}
