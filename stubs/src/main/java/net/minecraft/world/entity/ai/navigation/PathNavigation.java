// Stand-in for Minecraft: how a mob walks to a target, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Plain: it finds no paths. */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    private net.minecraft.world.level.pathfinder.Path path;

    /** Plain: a straight path that reaches the block. */
    public net.minecraft.world.level.pathfinder.Path createPath(net.minecraft.core.BlockPos pos, int accuracy) {
        return new net.minecraft.world.level.pathfinder.Path(pos, true);
    }

    public net.minecraft.world.level.pathfinder.Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        path = createPath(net.minecraft.core.BlockPos.containing(x, y, z), 0);
        return true;
    }

    public void stop() {
        path = null;
    }
}
