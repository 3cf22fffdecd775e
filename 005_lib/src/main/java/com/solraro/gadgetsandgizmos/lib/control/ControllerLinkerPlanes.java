/*
 * Tracks binding planes in a set with weak keys, so a plane that nothing else references can be
 * garbage collected even if unregister is never called. clearSource fans one source id out to
 * every live plane on the caller's server. All access is synchronized on the class.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Weak registry of loaded binding planes. */
public final class ControllerLinkerPlanes {
    private static final Set<ControllerLinkerPlane> PLANES =
            Collections.newSetFromMap(new WeakHashMap<>());

    private ControllerLinkerPlanes() {}

    public static synchronized void register(ControllerLinkerPlane plane) {
        PLANES.add(plane);
    }

    public static synchronized void unregister(ControllerLinkerPlane plane) {
        PLANES.remove(plane);
    }

    /** Clear one source id from every loaded binding plane on the same server. */
    public static synchronized boolean clearSource(Level level, String source) {
        if (level == null || level.isClientSide || source == null || source.isBlank()) return false;
        boolean changed = false;
        // Iterates a copy so that a plane may register or unregister while clearing. The |= keeps
        // visiting every remaining plane after one reports a change.
        for (ControllerLinkerPlane plane : Set.copyOf(PLANES)) {
            BlockEntity be = plane.planeBlockEntity();
            if (be.isRemoved() || be.getLevel() == null
                    || be.getLevel().getServer() != level.getServer()) continue;
            changed |= plane.clearSource(source);
        }
        return changed;
    }
}
