/*
 * Keeps a set of sub-level bodies, each keyed by level and id, whose collision is turned off, and
 * answers per block column whether that column lies in a disabled body. disabled() maps the column
 * to its chunk, asks the level's sub-level container for the plot there, and checks that plot's
 * sub-level against the set. set() changes the flag and, on a server level, rebuilds the body's
 * collision in the physics pipeline so the change takes effect. The clear methods drop entries for
 * a whole server or a single level.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class SubLevelCollisionOverrides {
    /**
     * The key includes the level, so the same id in two levels gives two separate entries.
     */
    private record Body(Level level, UUID id) {
    }

    private static final Set<Body> DISABLED = ConcurrentHashMap.newKeySet();

    private SubLevelCollisionOverrides() {
    }

    public static boolean disabled(Level level, int blockX, int blockZ) {
        // Skips the container lookup whenever nothing is disabled.
        if (DISABLED.isEmpty()) return false;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return false;
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x 17 gives 1 and x -1
        // gives -1.
        LevelPlot plot = container.getPlot(blockX >> 4, blockZ >> 4);
        return plot != null && DISABLED.contains(new Body(level, plot.getSubLevel().getUniqueId()));
    }

    public static void set(Level level, UUID id, boolean disabled) {
        Body key = new Body(level, id);
        // Stops when the set did not change, such as adding an id that is already present, so the
        // pipeline is not rebuilt for nothing.
        if (disabled ? !DISABLED.add(key) : !DISABLED.remove(key)) return;
        // On a non-server level the flag is only recorded.
        if (!(level instanceof ServerLevel server)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(server);
        // Skips the rebuild when the body is unknown to the container or has been removed.
        if (!(container != null && container.getSubLevel(id) instanceof ServerSubLevel body) || body.isRemoved()) return;
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        // Re-register every non-empty section so the pipeline rebuilds its collision with the new state.
        for (var holder : body.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) continue;
            var sections = chunk.getSections();
            for (int index = 0; index < sections.length; index++)
                if (!sections[index].hasOnlyAir()) {
                    // The section is removed before it is added again, so the addition replaces
                    // the old collision.
                    pipeline.handleChunkSectionRemoval(chunk.getPos().x,
                            chunk.getSectionYFromSectionIndex(index), chunk.getPos().z);
                    pipeline.handleChunkSectionAddition(sections[index], chunk.getPos().x,
                            chunk.getSectionYFromSectionIndex(index), chunk.getPos().z, true);
                }
        }
        // Wakes the body so the physics pipeline simulates it again with its rebuilt collision.
        pipeline.wakeUp(body);
    }

    public static void clear(MinecraftServer server) {
        // Entries match on server reference, so every level of that server is cleared.
        DISABLED.removeIf(body -> body.level.getServer() == server);
    }

    public static void clear(Level level) {
        DISABLED.removeIf(body -> body.level == level);
    }
}
