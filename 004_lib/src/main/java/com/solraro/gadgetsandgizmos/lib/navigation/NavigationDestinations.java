/*
 * Keeps a capped, immutable list of named positions, each tied to a dimension, that callers save,
 * look up and remove; every change returns a new instance. Entry's constructor strips and
 * validates each row, so invalid data throws there. save reuses the id of an existing entry with
 * the same dimension and case-insensitive name, then moves it to the end. parseCoordinates and
 * Entry share one bounds check, and fromTag skips rows that fail instead of failing the whole
 * list.
 */
package com.solraro.gadgetsandgizmos.lib.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Bounded collection of named navigation destinations.
 *
 * @param entries newest-last destination rows
 */
public record NavigationDestinations(List<Entry> entries) {
    public static final int MAX_ENTRIES = 64;
    public static final int MAX_NAME_LENGTH = 64;

    public NavigationDestinations {
        // Null becomes empty, and longer lists keep their first 64 rows in list order; List.copyOf
        // rejects null rows.
        entries = entries == null
            ? List.of()
            : List.copyOf(entries.subList(0, Math.min(MAX_ENTRIES, entries.size())));
    }

    /**
     * Stable selectable destination.
     *
     * @param dimension target level
     * @param position position to navigate toward
     */
    public record Entry(
        UUID id,
        String name,
        ResourceLocation dimension,
        Vec3 position
    ) {
        public Entry {
            // The name is stripped before the checks, so "  Home " is stored as "Home" and the
            // 64-character limit applies to the stripped text.
            name = name == null ? "" : name.strip();
            if (
                id == null
                || name.isBlank()
                || name.length() > MAX_NAME_LENGTH
                || dimension == null
                || !valid(position)
            ) {
                throw new IllegalArgumentException("Invalid navigation destination");
            }
        }

        /** Formats the coordinates for status rows and editor prefill. */
        public String coordinates() {
            // Produces Double formatting such as "1.0, 64.0, -3.5", which parseCoordinates reads
            // back because it splits on commas and whitespace.
            return position.x + ", " + position.y + ", " + position.z;
        }
    }

    /**
     * Adds or updates by case-insensitive dimension/name identity.
     *
     * @return the updated list with the saved entry last, dropping the oldest entries beyond the limit
     */
    public NavigationDestinations save(String name, ResourceLocation dimension, Vec3 position) {
        final var cleanName = name == null ? "" : name.strip();
        // The dimension must match exactly while the name ignores case; the first match's id is
        // kept so the update replaces that row, and otherwise a random id is made.
        final var id = entries.stream()
            .filter(candidate ->
                candidate.dimension().equals(dimension)
                    && candidate.name().equalsIgnoreCase(cleanName)
            )
            .map(Entry::id)
            .findFirst()
            .orElseGet(UUID::randomUUID);
        // The entry is built before the list changes, so an invalid name, dimension or position
        // throws and leaves this instance untouched.
        final var entry = new Entry(id, cleanName, dimension, position);
        final var next = new ArrayList<>(entries.stream()
            .filter(candidate -> !candidate.id().equals(id))
            .toList());
        // Dropping the old row by id and appending puts the saved entry last, so the trimming loop
        // that follows removes the oldest rows from the front.
        next.add(entry);
        while (next.size() > MAX_ENTRIES) next.removeFirst();
        return new NavigationDestinations(next);
    }

    public NavigationDestinations remove(UUID id) {
        return new NavigationDestinations(entries.stream()
            .filter(entry -> !entry.id().equals(id))
            .toList());
    }

    /**
     * Both id and dimension must match, so an id from another dimension finds nothing.
     */
    public Optional<Entry> find(UUID id, ResourceLocation dimension) {
        return entries.stream()
            .filter(entry -> entry.id().equals(id) && entry.dimension().equals(dimension))
            .findFirst();
    }

    /**
     * Accepts exactly three decimal components separated by commas or whitespace.
     *
     * @return finite coordinates within 30,000,000 blocks of the origin on every axis
     */
    public static Optional<Vec3> parseCoordinates(String text) {
        if (text == null) return Optional.empty();
        // The stripped text is split on runs of commas and whitespace, so "100, 64 -20" gives
        // three parts; a leading comma yields an empty first part and four parts, which is
        // rejected.
        final var parts = text.strip().split("[,\\s]+");
        if (parts.length != 3) return Optional.empty();
        try {
            final var position = new Vec3(
                Double.parseDouble(parts[0]),
                Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2])
            );
            // Double.parseDouble also accepts "NaN" and "Infinity"; valid rejects those along with
            // out-of-range values.
            return valid(position) ? Optional.of(position) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    public CompoundTag toTag() {
        final var tag = new CompoundTag();
        final var rows = new ListTag();
        for (final var entry : entries) {
            final var row = new CompoundTag();
            row.putUUID("Id", entry.id());
            row.putString("Name", entry.name());
            row.putString("Dimension", entry.dimension().toString());
            row.putDouble("X", entry.position().x);
            row.putDouble("Y", entry.position().y);
            row.putDouble("Z", entry.position().z);
            rows.add(row);
        }
        tag.put("Destinations", rows);
        return tag;
    }

    public static NavigationDestinations fromTag(CompoundTag tag) {
        final List<Entry> entries = new ArrayList<>();
        final var rows = tag.getList("Destinations", Tag.TAG_COMPOUND);
        // Reading stops once 64 rows have been accepted, so any later rows are ignored.
        for (var index = 0; index < rows.size() && entries.size() < MAX_ENTRIES; index++) {
            final var row = rows.getCompound(index);
            // Rows without an id or numeric coordinates are skipped here; a missing name reads as
            // empty and an unparsable dimension as null, and both make Entry throw below.
            if (
                !row.hasUUID("Id")
                || !row.contains("X", Tag.TAG_ANY_NUMERIC)
                || !row.contains("Y", Tag.TAG_ANY_NUMERIC)
                || !row.contains("Z", Tag.TAG_ANY_NUMERIC)
            ) {
                continue;
            }
            try {
                entries.add(new Entry(
                    row.getUUID("Id"),
                    row.getString("Name"),
                    ResourceLocation.tryParse(row.getString("Dimension")),
                    new Vec3(row.getDouble("X"), row.getDouble("Y"), row.getDouble("Z"))
                ));
            } catch (IllegalArgumentException ignored) {
                // Invalid rows are dropped without discarding the remaining destinations.
            }
        }
        return new NavigationDestinations(entries);
    }

    private static boolean valid(Vec3 position) {
        // Every axis, height included, must be finite and within 30,000,000 of zero.
        return position != null
            && Double.isFinite(position.x)
            && Double.isFinite(position.y)
            && Double.isFinite(position.z)
            && Math.abs(position.x) <= 30_000_000
            && Math.abs(position.y) <= 30_000_000
            && Math.abs(position.z) <= 30_000_000;
    }
}
