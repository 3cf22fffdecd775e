/*
 * Mixes looping ambience from loaded block entities on the client, with one loop per sound event.
 * tick resets everything on a world change and refreshes cached samples from nearby sources every
 * tenth tick. It groups live samples into zones by sound, asks AmbientSoundMix for each sound's
 * volume and writes it into the Playing entry that the matching RoomLoop reads. Loops are created
 * when a sound first becomes audible, fade out when no zone feeds them, and are dropped once
 * stopped or no longer active in the sound manager.
 */
package com.solraro.gadgetsandgizmos.lib.client.sound;

import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.solraro.gadgetsandgizmos.lib.sound.AmbientSoundSources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Client-only virtual mixer for gameplay ambience from loaded block entities. */
public final class AmbientSoundManager {
    private AmbientSoundManager() {
    }

    /**
     * Per-sound mixer state; volume is the target the loop's supplier reads and created is the
     * game time the loop was queued.
     */
    private static final class Playing {
        FadingLoopSoundInstance sound;
        float volume;
        long created;
    }

    private static final Map<SoundEvent, Playing> PLAYING = new HashMap<>();
    private static List<Sample> samples = List.of();
    private static ClientLevel world;
    /**
     * Ticks left until the next sample refresh; a value of zero or less triggers one.
     */
    private static int refresh;

    public static void clear() {
        for (Playing state : PLAYING.values())
            state.sound.stopImmediately();
        PLAYING.clear();
        samples = List.of();
        world = null;
        refresh = 0;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // A level switch, including to null, stops every loop and drops cached samples, since they
        // belong to the old level.
        if (world != minecraft.level) {
            clear();
            world = minecraft.level;
        }
        if (world == null || minecraft.player == null || minecraft.isPaused())
            return;
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        // Sampling runs on the first tick and then every tenth: after refresh is set to 9, the
        // checks see 9 down to 1 and skip, and the tenth sees 0.
        if (refresh-- <= 0) {
            samples = collect(listener);
            refresh = 9;
        }

        Map<SoundEvent, List<AmbientSoundMix.Zone>> zones = new HashMap<>();
        for (Sample sample : samples) {
            var owner = sample.owner();
            var s = sample.snapshot();
            // Samples may be up to ten ticks old, so each is rechecked: the owner is still present
            // and still the block entity at its loaded position, and its volume is positive (the
            // negated test also drops NaN).
            if (!owner.isRemoved() && world.isLoaded(owner.getBlockPos())
                    && world.getBlockEntity(owner.getBlockPos()) == owner && !(s.volume() <= 0F))
                zones.computeIfAbsent(s.sound(), ignored -> new ArrayList<>())
                        .add(new AmbientSoundMix.Zone(worldBounds(owner, s.bounds()), s.range(), s.volume()));
        }

        // Every target drops to zero first, so a sound with no audible zone this tick fades out
        // instead of holding its last level.
        for (Playing state : PLAYING.values())
            state.volume = 0F;
        for (Map.Entry<SoundEvent, List<AmbientSoundMix.Zone>> entry : zones.entrySet()) {
            float volume = AmbientSoundMix.volume(listener, entry.getValue());
            if (volume <= 0F)
                continue;
            Playing state = PLAYING.get(entry.getKey());
            // A new loop is made when none exists or the previous one stopped; its supplier reads
            // loop.volume, so later writes to the entry reach the playing sound.
            if (state == null || state.sound.isStopped()) {
                state = new Playing();
                state.created = world.getGameTime();
                Playing loop = state;
                // The loop is bound to this level; its position supplier returns null once the
                // client level changes, which stops it.
                ClientLevel owner = world;
                state.sound = new RoomLoop(entry.getKey(), () -> loop.volume, owner);
                PLAYING.put(entry.getKey(), state);
                minecraft.getSoundManager().queueTickingSound(state.sound);
            }
            state.volume = volume;
        }

        // Entries go when their sound has stopped, or when, more than 35 game ticks after
        // creation, the sound manager no longer reports it active; the grace period gives a queued
        // sound time to start.
        PLAYING.values().removeIf(state -> {
            boolean stopped = state.sound.isStopped()
                    || (world.getGameTime() - state.created > 35
                            && !minecraft.getSoundManager().isActive(state.sound));
            if (stopped)
                state.sound.stopImmediately();
            return stopped;
        });
    }

    private record Sample(BlockEntity owner,
            AmbientSoundSources.Snapshot snapshot) {
    }

    /**
     * Each source within its range plus two blocks of the listener adds one sample, and the
     * members its snapshot lists are marked covered within the same world-space id, so sources
     * already covered by a sampled group are skipped rather than mixed twice.
     */
    private static List<Sample> collect(Vec3 listener) {
        ArrayList<Sample> result = new ArrayList<>();
        Map<UUID, Set<BlockPos>> covered = new HashMap<>();
        for (AmbientSoundSources.Source source : AmbientSoundSources.loaded(world)) {
            var owner = (BlockEntity) source;
            Set<BlockPos> visited = covered.computeIfAbsent(WorldSpaces.containingId(owner), ignored -> new HashSet<>());
            if (visited.contains(owner.getBlockPos()))
                continue;
            double range = source.ambientSoundRange() + 2F;
            // Distances are compared squared, in world coordinates after mapping the block centre
            // out of its space.
            if (WorldSpaces.toWorldPosition(owner, owner.getBlockPos().getCenter()).distanceToSqr(listener) > range * range)
                continue;
            var snapshot = source.ambientSoundSnapshot();
            visited.addAll(snapshot.members());
            result.add(new Sample(owner, snapshot));
        }
        return List.copyOf(result);
    }

    /**
     * Maps a local box to world space by transforming all eight corners and taking their envelope,
     * so a rotated box yields an axis-aligned box covering it; bits 0, 1 and 2 of corner pick max
     * on X, Y and Z, e.g. corner 5 (binary 101) gives (maxX, minY, maxZ).
     */
    private static AABB worldBounds(BlockEntity owner, AABB bounds) {
        AABB result = null;
        for (int corner = 0; corner < 8; corner++) {
            Vec3 point = WorldSpaces.toWorldPosition(owner, new Vec3((corner & 1) == 0 ? bounds.minX : bounds.maxX,
                    (corner & 2) == 0 ? bounds.minY : bounds.maxY,
                    (corner & 4) == 0 ? bounds.minZ : bounds.maxZ));
            AABB cell = new AABB(point, point);
            result = result == null ? cell : result.minmax(cell);
        }
        return result;
    }

    /**
     * Plays at the listener with no attenuation, relative with a zero offset, so all distance
     * fading comes from the mixed volume.
     */
    private static final class RoomLoop extends FadingLoopSoundInstance {
        RoomLoop(SoundEvent sound, DoubleSupplier volume, ClientLevel level) {
            super(sound, SoundSource.AMBIENT, 1F,
                    () -> Minecraft.getInstance().level == level ? Vec3.ZERO : null, volume);
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }
    }
}
