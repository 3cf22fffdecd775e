// Stand-in for Sable: the sub-levels of one server level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final Map<UUID, ServerSubLevel> subLevels = new LinkedHashMap<>();

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** A new, empty sub-level placed at the given pose. */
    public ServerSubLevel allocateNewSubLevel(Pose3dc pose) {
        ServerSubLevel subLevel = new ServerSubLevel(level, UUID.randomUUID());
        subLevel.logicalPose().set(pose);
        subLevel.lastPose().set(pose);
        subLevels.put(subLevel.getUniqueId(), subLevel);
        return subLevel;
    }

    /** Takes a sub-level out: its plot's blocks leave the level, and the observers are told. */
    public void removeSubLevel(dev.ryanhcode.sable.sublevel.SubLevel subLevel,
                               dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason reason) {
        if (subLevel == null || subLevel.isRemoved() || !subLevels.containsKey(subLevel.getUniqueId())) {
            return;
        }
        if (reason == dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason.REMOVED) {
            dev.ryanhcode.sable.sublevel.plot.LevelPlot plot = subLevel.getPlot();
            for (net.minecraft.core.BlockPos pos : List.copyOf(level.blocks().keySet())) {
                if (plot.contains(pos.getX() + 0.5D, pos.getZ() + 0.5D)) {
                    level.removeBlock(pos, false);
                }
            }
        }
        subLevel.markRemoved();
        subLevels.remove(subLevel.getUniqueId());
        for (SubLevelObserver observer : observers()) {
            observer.onSubLevelRemoved(subLevel, reason);
        }
    }

    /** The container's tick: (sending the poses, which the stand-in does not do, then) telling the observers. */
    public void tick() {
        for (SubLevelObserver observer : observers()) {
            observer.tick(this);
        }
    }

    @Override
    public Collection<ServerSubLevel> getAllSubLevels() {
        subLevels.values().removeIf(ServerSubLevel::isRemoved);
        return List.copyOf(subLevels.values());
    }

    @Override
    public ServerSubLevel getSubLevel(UUID id) {
        ServerSubLevel subLevel = subLevels.get(id);
        return subLevel == null || subLevel.isRemoved() ? null : subLevel;
    }

    public dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem physicsSystem() {
        return dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem.get(level);
    }
}
