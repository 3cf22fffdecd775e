// Stand-in for Minecraft: a level's points of interest and their claims, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.village.poi;

import com.mojang.datafixers.util.Pair;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Records live in one in-memory map rather than in Minecraft's chunk-section storage; adding at a
 * position that is already taken replaces its record and frees all of its tickets.
 */
public class PoiManager {
    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY
    }

    private static final class Record {
        final Holder<PoiType> type;
        int freeTickets;

        Record(Holder<PoiType> type) {
            this.type = type;
            this.freeTickets = type.value().maxTickets();
        }

        boolean fits(Occupancy occupancy) {
            return switch (occupancy) {
                case HAS_SPACE -> freeTickets > 0;
                case IS_OCCUPIED -> freeTickets < type.value().maxTickets();
                case ANY -> true;
            };
        }
    }

    private final Map<BlockPos, Record> records = new LinkedHashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), new Record(type));
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        Record r = records.get(pos);
        return r == null ? Optional.empty() : Optional.of(r.type);
    }

    /** Gives a claim back; false when there was no claim to give. */
    public boolean release(BlockPos pos) {
        Record r = records.get(pos);
        if (r == null) {
            throw new IllegalStateException("POI never registered at " + pos);
        }
        if (r.freeTickets >= r.type.value().maxTickets()) {
            return false;
        }
        r.freeTickets++;
        return true;
    }

    public Stream<Pair<Holder<PoiType>, BlockPos>> findAllClosestFirstWithType(Predicate<Holder<PoiType>> type,
            Predicate<BlockPos> pos, BlockPos centre, int radius, Occupancy occupancy) {
        return records.entrySet().stream()
                .filter(e -> e.getKey().distSqr(centre) <= (double) radius * radius)
                .filter(e -> e.getValue().fits(occupancy) && type.test(e.getValue().type) && pos.test(e.getKey()))
                .sorted(Comparator.comparingDouble(e -> e.getKey().distSqr(centre)))
                .map(e -> Pair.of(e.getValue().type, e.getKey()));
    }

    /** Claims the closest free record that matches; its position, or empty. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> pos,
                                   BlockPos centre, int radius) {
        Optional<BlockPos> found = findAllClosestFirstWithType(type, p -> pos.test(records.get(p).type, p), centre,
                radius, Occupancy.HAS_SPACE).map(Pair::getSecond).findFirst();
        found.ifPresent(p -> records.get(p).freeTickets--);
        return found;
    }
}
