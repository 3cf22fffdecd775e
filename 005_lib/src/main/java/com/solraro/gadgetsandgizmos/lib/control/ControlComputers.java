/*
 * Weakly held set of loaded control computers, so a collected computer drops out even if it was
 * never unregistered. All methods synchronize on the class. Lookups skip computers that are
 * removed, have no level, or belong to another server.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** Weakly held registry of loaded control computers. */
public final class ControlComputers {
    /**
     * Backed by WeakHashMap keys, so membership uses the computer's equals and hashCode.
     */
    private static final Set<ControlComputer> CONTROLLERS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private ControlComputers() {}

    public static synchronized void register(ControlComputer controller) {
        CONTROLLERS.add(controller);
    }

    public static synchronized void unregister(ControlComputer controller) {
        CONTROLLERS.remove(controller);
    }

    /**
     * Returns a still-loaded controller on the given server whose wireless
     * identity matches, or null.
     */
    public static synchronized ControlComputer loaded(MinecraftServer server, String identity) {
        // A null server, or a null or blank identity, returns null without scanning.
        if (server == null || identity == null || identity.isBlank()) return null;
        for (ControlComputer controller : CONTROLLERS) {
            if (!controller.isRemoved() && controller.getLevel() != null
                    && controller.getLevel().getServer() == server
                    && identity.equals(controller.wirelessIdentity())) {
                // Returns the first match in the set's iteration order; if two computers share an
                // identity, which one is returned is unspecified.
                return controller;
            }
        }
        return null;
    }

    public static synchronized void displaysChanged(Level level) {
        // Client-side levels are ignored.
        if (level == null || level.isClientSide) return;
        // Iterates a copy, so controlDisplaysDirty can register or unregister computers without
        // breaking the loop.
        for (ControlComputer controller : Set.copyOf(CONTROLLERS)) {
            if (!controller.isRemoved()
                    && controller.getLevel() != null
                    && controller.getLevel().getServer() == level.getServer()) {
                controller.controlDisplaysDirty();
            }
        }
    }
}
