// Stand-in for Sable: the sub-levels of a client level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final Map<UUID, ClientSubLevel> subLevels = new LinkedHashMap<>();
    private final net.minecraft.client.multiplayer.ClientLevel level;

    ClientSubLevelContainer(net.minecraft.client.multiplayer.ClientLevel level) {
        this.level = level;
    }

    /** A new sub-level with the given id in the plot cell (x, z) counted from the grid's origin, placed at the pose. */
    public ClientSubLevel allocateSubLevel(UUID id, int plotX, int plotZ, dev.ryanhcode.sable.companion.math.Pose3dc pose) {
        int log = getLogPlotSize();
        net.minecraft.core.BlockPos center = new net.minecraft.core.BlockPos(
            ((getOrigin().x + plotX) << log << 4) + dev.ryanhcode.sable.sublevel.plot.LevelPlot.HALF_SIZE, 64,
            ((getOrigin().y + plotZ) << log << 4) + dev.ryanhcode.sable.sublevel.plot.LevelPlot.HALF_SIZE);
        ClientSubLevel subLevel = new ClientSubLevel(level, id, center);
        subLevel.logicalPose().set(pose);
        subLevel.lastPose().set(pose);
        subLevels.put(id, subLevel);
        return subLevel;
    }

    /** Takes a sub-level out (its blocks stay with the level's chunks), and the observers are told. */
    public void removeSubLevel(dev.ryanhcode.sable.sublevel.SubLevel subLevel,
                               dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason reason) {
        if (subLevel == null || subLevels.remove(subLevel.getUniqueId()) == null) {
            return;
        }
        subLevel.markRemoved();
        for (SubLevelObserver observer : observers()) {
            observer.onSubLevelRemoved(subLevel, reason);
        }
    }

    @Override
    public java.util.List<ClientSubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    @Override
    public ClientSubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }
}
