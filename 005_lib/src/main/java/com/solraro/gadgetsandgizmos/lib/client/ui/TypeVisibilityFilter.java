/*
 * Keeps two insertion-ordered sets of types, allowed and blocked, and decides visibility from
 * them: a blocked type is always hidden, and a non-empty allowed set hides every type not in it.
 * add() keeps a type from being in both sets at once, and replace() swaps both sets in one step.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Generic GUI-side result filter.  Blacklist always wins; an empty allowlist means “all remaining”. */
public final class TypeVisibilityFilter<T> {
    private final Set<T> allowed = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
    /**
     * Read-only live views, so callers see later edits without copying.
     */
    private final Set<T> allowedView = Collections.unmodifiableSet(allowed);
    private final Set<T> blockedView = Collections.unmodifiableSet(blocked);

    public Set<T> allowed() { return allowedView; }
    public Set<T> blocked() { return blockedView; }
    /**
     * With allowed {b} and blocked {a}, b is visible while a and c are hidden.
     */
    public boolean visible(T type) { return !blocked.contains(type) && (allowed.isEmpty() || allowed.contains(type)); }
    public boolean contains(T type, boolean allowlist) { return (allowlist ? allowed : blocked).contains(type); }
    public void add(T type, boolean allowlist) {
        // Null is ignored; the type leaves the opposite set first, so it is never in both.
        if (type == null) return; (allowlist ? blocked : allowed).remove(type); (allowlist ? allowed : blocked).add(type);
    }
    public void remove(T type, boolean allowlist) { (allowlist ? allowed : blocked).remove(type); }
    public void clear(boolean allowlist) { (allowlist ? allowed : blocked).clear(); }
    public boolean replace(Collection<T> nextAllowed, Collection<T> nextBlocked) {
        // Returns false and leaves both sets as they are when nothing changes; null arguments
        // become empty sets, and a type present in both inputs ends up only blocked.
        if (allowed.equals(nextAllowed) && blocked.equals(nextBlocked)) return false;
        Set<T> staged_allowed = nextAllowed == null ? Set.of() : new LinkedHashSet<>(nextAllowed),
                staged_blocked = nextBlocked == null ? Set.of() : new LinkedHashSet<>(nextBlocked);
        allowed.clear(); allowed.addAll(staged_allowed); blocked.clear(); blocked.addAll(staged_blocked);
        allowed.removeAll(blocked); return true;
    }
}
