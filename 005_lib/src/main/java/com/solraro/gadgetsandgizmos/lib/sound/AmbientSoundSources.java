/*
 * Keeps a process-wide registry of ambient sound sources and answers which of them are currently
 * live in a given level. Sources register themselves through track, and each one supplies a
 * Snapshot on demand.
 */
package com.solraro.gadgetsandgizmos.lib.sound;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public final class AmbientSoundSources {
    /**
     * Weak keys keep the registry from holding a source in memory, so entries vanish once a source
     * is collected. Every access is synchronized because WeakHashMap is not thread-safe.
     */
    private static final Set<Source> SOURCES = Collections.newSetFromMap(new WeakHashMap<>());

    private AmbientSoundSources() {}

    public interface Source {
        Snapshot ambientSoundSnapshot();

        default float ambientSoundRange() {
            return 24.0f;
        }
    }

    public record Snapshot(SoundEvent sound, List<BlockPos> members, AABB bounds, float range, float volume) {
        public Snapshot {
            // Every position is copied to an immutable BlockPos, and the resulting list is
            // unmodifiable.
            members = members.stream().map(BlockPos::immutable).toList();
        }
    }

    public static synchronized void track(Source source) {
        SOURCES.add(source);
    }

    /**
     * A source qualifies only if it is a block entity in this level that is not removed, sits in a
     * loaded chunk, and is still the block entity at its own position. The last check drops stale
     * instances that have been replaced.
     */
    public static synchronized List<Source> loaded(Level level) {
        return SOURCES.stream().filter(source -> source instanceof BlockEntity owner
                && owner.getLevel() == level && !owner.isRemoved()
                && level.isLoaded(owner.getBlockPos())
                && level.getBlockEntity(owner.getBlockPos()) == owner).toList();
    }
}
