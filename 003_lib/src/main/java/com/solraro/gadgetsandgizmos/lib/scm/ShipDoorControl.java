/*
 * Tracks which of a mapped set of doors this controller has opened and drives them toward a side
 * mask. Callers load the door list with replace, then call apply with a mask built from
 * ShipDoorApi.Side bits. Each call opens the matching doors and closes previously opened ones that
 * no longer match.
 */
package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;

/**
 * Low-level runtime door state that can be embedded in any Level-owned body controller.
 */
public final class ShipDoorControl {

    /**
     * Held as an unmodifiable copy, so later changes to the caller's list have no effect here.
     */
    private List<ShipDoorApi.Door> doors = List.of();
    /**
     * Doors this controller opened, or has been asked to close, whose close has not yet succeeded.
     */
    private final Set<ShipDoorApi.Door> opened = new HashSet<>();

    public List<ShipDoorApi.Door> doors() {
        return doors;
    }

    public void replace(List<ShipDoorApi.Door> mapped) {
        this.doors = List.copyOf(mapped);
    }

    public void apply(Level level, int mask) {
        Set<ShipDoorApi.Door> desired = new HashSet<>();
        for (ShipDoorApi.Door door : doors) {
            if ((mask & door.side().mask()) != 0) {
                desired.add(door);
            }
        }
        // A door leaves the set only when setOpen(false) reports success, so a failed close is
        // retried on the next apply.
        opened.removeIf(door -> !desired.contains(door) && ShipDoorApi.setOpen(level, door, false));
        for (ShipDoorApi.Door door : desired) {
            opened.add(door);
            ShipDoorApi.setOpen(level, door, true);
        }
    }

    public void close(Level level) {
        apply(level, 0);
    }

    /**
     * Adds matching doors to opened first, so they are closed even if this controller never opened
     * them.
     */
    public void close(Level level, int mask) {
        for (ShipDoorApi.Door door : doors) {
            if ((mask & door.side().mask()) != 0) {
                opened.add(door);
            }
        }
        close(level);
    }
}
