// Stand-in for PowerGrid: the wire networks of every level, written from this project's calls; not the real API.
package org.patryk3211.powergrid.electricity;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public final class GlobalElectricNetworks {
    private static final Map<Level, WorldNetworks> NETWORKS = new WeakHashMap<>();

    private GlobalElectricNetworks() {
    }

    public static synchronized WorldNetworks getWorldNetworks(Level level) {
        return NETWORKS.computeIfAbsent(level, ignored -> new WorldNetworks());
    }
}
