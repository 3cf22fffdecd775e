package calvobex;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The mod's persistent record of which sub-level belongs to which carriage, stored per dimension as
 * a {@link SavedData}, and the periodic sweep that checks those records against the live trains:
 * <ul>
 *   <li>no live, unremoved {@code ServerSubLevel} -&gt; the record is dropped;</li>
 *   <li>the recorded train is gone -&gt; the record is updated if the carriage's live link names an
 *   existing train, otherwise the sub-level is removed;</li>
 *   <li>another sub-level is active for the same carriage -&gt; this one is a stale duplicate and is
 *   removed.</li>
 * </ul>
 */
public final class LinkRegistry extends SavedData {

    /**
     * After load, trainId and entityId may be null, and carriageIndex is -1 when the tag had none.
     */
    public record Entry(UUID subLevelId, UUID trainId, int carriageIndex, UUID entityId) {}

    private static final String NAME = "create_train_functionality_links";

    /**
     * The constructor makes a fresh record; load reads one from disk.
     */
    private static final SavedData.Factory<LinkRegistry> FACTORY =
            new SavedData.Factory<>(LinkRegistry::new, LinkRegistry::load);

    /** Ticks between sweeps of a level. */
    public static int sweepIntervalTicks = 100;

    /** Ticks a level has to have been ticked before its first sweep. */
    public static int graceTicks = 100;

    /** Per dimension: ticks counted so far, measured against {@link #graceTicks}. */
    private static final Map<ResourceKey<Level>, Integer> TICKS = new HashMap<>();

    /** The records, keyed by sub-level id. */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    /** Every sub-level id noted as made by this mod, by id only. */
    private final Set<UUID> ours = new LinkedHashSet<>();

    /** Off-switch: -Dctf.noRegistry. */
    public static boolean enabled() {
        // Read on every call, so the property can change at runtime.
        return !Boolean.getBoolean("ctf.noRegistry");
    }

    /**
     * Creates and registers an empty record when none exists; peek never does. Read-only queries
     * use peek so that asking adds no saved data.
     */
    private static LinkRegistry of(final ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** The record without creating one. */
    private static LinkRegistry peek(final ServerLevel level) {
        return level.getDataStorage().get(FACTORY, NAME);
    }

    /**
     * Entries without a SubLevel uuid are skipped. The other keys fall back to null or -1.
     */
    public static LinkRegistry load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final LinkRegistry registry = new LinkRegistry();
        final ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag e = list.getCompound(i);
            if (!e.hasUUID("SubLevel")) continue;
            final UUID sub = e.getUUID("SubLevel");
            registry.entries.put(sub, new Entry(
                    sub,
                    e.hasUUID("Train") ? e.getUUID("Train") : null,
                    e.contains("Carriage") ? e.getInt("Carriage") : -1,
                    e.hasUUID("Entity") ? e.getUUID("Entity") : null));
        }
        // UUIDs are stored as int arrays. A malformed element is skipped on its own, and the rest
        // still load.
        final ListTag mine = tag.getList("Ours", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < mine.size(); i++) {
            try {
                registry.ours.add(NbtUtils.loadUUID(mine.get(i)));
            } catch (final RuntimeException ignored) {
            }
        }
        // Every recorded sub-level also counts as ours.
        for (final UUID sub : registry.entries.keySet()) registry.ours.add(sub);
        return registry;
    }

    /**
     * Carriage is always written, -1 included. Null train or entity is omitted, so load returns
     * null for it again.
     */
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        final ListTag list = new ListTag();
        for (final Entry entry : entries.values()) {
            final CompoundTag e = new CompoundTag();
            e.putUUID("SubLevel", entry.subLevelId());
            if (entry.trainId() != null) e.putUUID("Train", entry.trainId());
            e.putInt("Carriage", entry.carriageIndex());
            if (entry.entityId() != null) e.putUUID("Entity", entry.entityId());
            list.add(e);
        }
        tag.put("Entries", list);
        final ListTag mine = new ListTag();
        for (final UUID sub : ours) mine.add(NbtUtils.createUUID(sub));
        tag.put("Ours", mine);
        return tag;
    }

    /** The records right now; a snapshot, not a view. */
    public Collection<Entry> entries() {
        // A copy, so the sweep can remove from the map while it walks this.
        return new ArrayList<>(entries.values());
    }

    /** Note a sub-level id as made by this mod. */
    static void rememberOurs(final ServerLevel level, final UUID subLevelId) {
        if (level == null || subLevelId == null) return;
        final LinkRegistry registry = of(level);
        // Marked dirty only when the id was new.
        if (registry.ours.add(subLevelId)) registry.setDirty();
    }

    /** The record for this sub-level, or null when nothing is on record. */
    public static Entry claimedBy(final ServerLevel level, final UUID subLevelId) {
        if (level == null || subLevelId == null) return null;
        final LinkRegistry registry = peek(level);
        return registry == null ? null : registry.entries.get(subLevelId);
    }

    /** Whether this sub-level has a record. */
    static boolean isClaimed(final ServerLevel level, final UUID subLevelId) {
        if (level == null || subLevelId == null) return false;
        final LinkRegistry registry = peek(level);
        return registry != null && registry.entries.containsKey(subLevelId);
    }

    static boolean isOurs(final ServerLevel level, final UUID subLevelId) {
        if (level == null || subLevelId == null) return false;
        final LinkRegistry registry = peek(level);
        return registry != null && registry.ours.contains(subLevelId);
    }

    /** Drop a sub-level id from the ones noted as this mod's. */
    static void forgetOurs(final ServerLevel level, final UUID subLevelId) {
        final LinkRegistry registry = peek(level);
        if (registry != null && registry.ours.remove(subLevelId)) registry.setDirty();
    }

    /** How many sub-level ids are noted as this mod's. */
    public static int oursCount(final ServerLevel level) {
        final LinkRegistry registry = peek(level);
        return registry == null ? 0 : registry.ours.size();
    }

    /** Note a link, replacing whatever was recorded for its sub-level. */
    public static void record(final ServerLevel level, final SubLevelLinks.Link link) {
        if (!enabled()) return;
        record(level, new Entry(link.subLevelId, link.trainId, link.carriageIndex, link.entityId));
    }

    /** Note a record by its four keys. */
    static void record(final ServerLevel level, final Entry entry) {
        final LinkRegistry registry = of(level);
        // Replaces any record for the same sub-level. It does not add the id to ours; load does
        // that, so isOurs may be false for a fresh record until the next load unless rememberOurs
        // was called.
        registry.entries.put(entry.subLevelId(), entry);
        registry.setDirty();
    }

    /** Update an existing record's train and index, keeping its entity uuid. */
    static void rerecord(final ServerLevel level, final SubLevelLinks.Link link) {
        // Does nothing when there is no record; never creates one.
        if (level == null || !enabled()) return;
        final LinkRegistry registry = peek(level);
        if (registry == null) return;
        final Entry entry = registry.entries.get(link.subLevelId);
        if (entry == null) return;
        registry.entries.put(link.subLevelId, new Entry(
                link.subLevelId, link.trainId, link.carriageIndex, entry.entityId()));
        registry.setDirty();
    }

    /** Drop the record of a sub-level. */
    public static void forget(final ServerLevel level, final UUID subLevelId) {
        final LinkRegistry registry = peek(level);
        if (registry != null && registry.entries.remove(subLevelId) != null) registry.setDirty();
    }

    /**
     * The unused sub-level recorded for this carriage entity, else for this (train, index), else null.
     */
    public static UUID lookup(
            final ServerLevel level, final UUID entityId, final UUID trainId, final int carriageIndex) {
        // entityId must be non-null. A match on the entity returns at once. Among (train, index)
        // matches the last one in record order wins. Sub-levels in use are never returned.
        if (!enabled()) return null;
        final LinkRegistry registry = peek(level);
        if (registry == null) return null;
        UUID byPlace = null;
        for (final Entry entry : registry.entries.values()) {
            if (SubLevelLinks.subLevelInUse(entry.subLevelId())) continue; // someone already has it
            if (entityId.equals(entry.entityId())) return entry.subLevelId();
            if (trainId != null && trainId.equals(entry.trainId())
                    && carriageIndex == entry.carriageIndex()) byPlace = entry.subLevelId();
        }
        return byPlace;
    }

    /** Wipe the record of one level; does not touch the world. */
    public static void clearAll(final ServerLevel level) {
        final LinkRegistry registry = peek(level);
        if (registry != null) {
            registry.entries.clear();
            registry.ours.clear();
            registry.setDirty();
        }
    }

    /** Save-then-load in memory, returning the entries that came back. */
    public static Collection<Entry> roundTrip(final ServerLevel level) {
        // Creates the record if absent. The returned entries belong to a detached copy and do not
        // reflect later changes.
        final LinkRegistry registry = of(level);
        return load(registry.save(new CompoundTag(), level.registryAccess()), level.registryAccess())
                .entries();
    }

    // --------------------------------------------------------------------
    // The sweep
    // --------------------------------------------------------------------

    /** Drop every timer. */
    public static void resetTimers() {
        // Grace counting starts over for every dimension, and the handling-is-NEVER notice is
        // logged again.
        TICKS.clear();
        saidNever.clear();
    }

    /** Dimensions already told that the sweep is off. */
    private static final Set<String> saidNever = new HashSet<>();

    /**
     * Check one level's records against its carriages. Every {@link #sweepIntervalTicks} ticks, once
     * {@link #graceTicks} ticks have been counted.
     */
    public static void tick(final ServerLevel level) {
        if (!enabled()) return;
        // Returns before counting, so ticks spent in NEVER don't count toward grace.
        if (TrainConfig.HANDLING.get() == TrainConfig.Handling.NEVER) {
            if (saidNever.add(level.dimension().location().toString())) {
                // Said once per dimension, so the sweep being off is not mistaken for nothing happening.
                TrainFunctionality.LOG.info(
                        "[CTF] trainHandling is NEVER, so nothing is converted and the sub-level sweep is OFF too."
                                + " Any sub-levels this mod made are left exactly as they are; set trainHandling"
                                + " back to WITH_STICKER or ALWAYS to use them again.");
            }
            return;
        }
        // With the defaults (100 and 100) sweeps run at counted ticks 100, 200, 300... With grace
        // 150 and interval 100, the first is at 200.
        final int n = TICKS.merge(level.dimension(), 1, Integer::sum);
        if (n < graceTicks || n % sweepIntervalTicks != 0) return;
        final LinkRegistry registry = peek(level);
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (registry == null || registry.entries.isEmpty() || container == null) return;
        // Iterates a snapshot, so removing from entries inside the loop is allowed.
        for (final Entry entry : registry.entries()) {
            final SubLevel sub = container.getSubLevel(entry.subLevelId());
            // A sub-level the container does not know is left alone, and its record is kept.
            if (sub == null) continue;
            if (!(sub instanceof ServerSubLevel) || sub.isRemoved()) {
                registry.entries.remove(entry.subLevelId()); // no live sub-level; the record was stale
                registry.setDirty();
                continue;
            }
            if (entry.trainId() == null) continue; // no train recorded
            final Train train = Create.RAILWAYS.trains.get(entry.trainId());
            if (train == null) {
                // The recorded train is gone; if the carriage's live link names a train that still
                // exists, the record is brought up to date instead of removing the sub-level.
                final SubLevelLinks.Link live = SubLevelLinks.linkForSubLevel(entry.subLevelId());
                if (live != null && live.trainId != null
                        && Create.RAILWAYS.trains.containsKey(live.trainId)) {
                    TrainFunctionality.LOG.info(
                            "[CTF] safeguard: sub-level {} was recorded against train {}, which no longer exists,"
                                    + " but its carriage is alive on train {} (carriage {}) - the record has been"
                                    + " brought up to date and nothing removed",
                            entry.subLevelId(), entry.trainId(), live.trainId, live.carriageIndex);
                    registry.entries.put(entry.subLevelId(), new Entry(
                            entry.subLevelId(), live.trainId, live.carriageIndex, entry.entityId()));
                    registry.setDirty();
                    continue;
                }
                TrainFunctionality.LOG.warn(
                        "[CTF] safeguard: the train of sub-level {} no longer exists and no carriage is using it,"
                                + " removing it", entry.subLevelId());
                // The sub-level is removed first, then its record.
                SubLevelLinks.removeSubLevel(level, entry.subLevelId());
                registry.entries.remove(entry.subLevelId());
                registry.setDirty();
                continue;
            }
            // The duplicate check runs only once the recorded train is known to exist.
            final SubLevelLinks.Link active =
                    SubLevelLinks.activeLinkForCarriage(entry.trainId(), entry.carriageIndex());
            if (active != null && !active.subLevelId.equals(entry.subLevelId())) {
                TrainFunctionality.LOG.warn(
                        "[CTF] safeguard: sub-level {} is a stale duplicate, carriage {} of train {} already uses"
                                + " sub-level {}, removing the duplicate",
                        entry.subLevelId(), entry.carriageIndex(), entry.trainId(), active.subLevelId);
                SubLevelLinks.removeSubLevel(level, entry.subLevelId());
                registry.entries.remove(entry.subLevelId());
                registry.setDirty();
            }
        }
    }
}
