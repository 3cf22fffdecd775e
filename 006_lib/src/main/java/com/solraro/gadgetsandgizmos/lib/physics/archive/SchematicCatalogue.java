/*
 * Lists the schematic files in a directory that decode within the given body and block limits, and
 * reports each one's format and provenance source. Each inspection result is kept in a bounded,
 * access-ordered cache keyed by normalized absolute path. A cached result is reused only when
 * size, modification time, registry identity and both limits all still match. Files that fail to
 * read or decode are cached with a null format and left out of the result. A file whose size or
 * time cannot be read is skipped without caching. The map itself serves as the lock for every
 * cache access.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class SchematicCatalogue {
    private static final int CACHE_LIMIT = 512;
    /**
     * Access order is true, so each get moves an entry to the end and the first key is always the
     * least recently used.
     */
    private static final Map<Path, Inspection> CACHE = new LinkedHashMap<>(16, 0.75F, true);

    private SchematicCatalogue() {
    }

    public static List<Entry> catalogue(
            final Path directory,
            final String idPrefix,
            final HolderGetter<Block> registry,
            final int maximumBodies,
            final int maximumBlocks
    ) throws IOException {
        // A null registry or a limit below one is rejected before any file is touched.
        if (registry == null || maximumBodies < 1 || maximumBlocks < 1) {
            throw new IllegalArgumentException("Invalid schematic catalogue limits");
        }
        final List<Entry> result = new ArrayList<>();
        for (final SubLevelSchematicFiles.Entry file : SubLevelSchematicFiles.catalogue(directory, idPrefix)) {
            // Normalizing gives one cache entry per file, however the directory path was spelled.
            final Path path = directory.resolve(file.name()).toAbsolutePath().normalize();
            try {
                final long size = Files.size(path);
                final FileTime modified = Files.getLastModifiedTime(path);
                final Inspection inspected;
                // Only the lookup is locked; reading and decoding happen outside the lock.
                synchronized (CACHE) {
                    inspected = CACHE.get(path);
                }
                final SubLevelSchematic.Format format;
                final ResourceLocation source;
                if (inspected != null
                        && inspected.size() == size
                        && inspected.modified().equals(modified)
                        && inspected.registry() == registry
                        && inspected.maximumBodies() == maximumBodies
                        && inspected.maximumBlocks() == maximumBlocks) {
                    format = inspected.format();
                    source = inspected.source();
                } else {
                    SubLevelSchematic.Format discovered = null;
                    // These defaults remain if reading, parsing or decoding throws: a null format
                    // and the UNKNOWN source.
                    ResourceLocation link = SchematicProvenance.UNKNOWN;
                    try {
                        final byte[] data = SubLevelSchematicFiles.read(directory, idPrefix, file);
                        final CompoundTag tag = SubLevelSchematicFiles.readTag(data);
                        final SubLevelSchematic schematic = SubLevelSchematicFiles.decode(
                                registry,
                                tag,
                                maximumBodies,
                                maximumBlocks
                        );
                        // The format comes from the first body's import frame; an empty body list
                        // throws here and is handled as an undecodable file.
                        discovered = schematic.bodies().getFirst().importFrame().format();
                        link = SchematicProvenance.source(tag, discovered);
                    } catch (final IOException | RuntimeException ignored) {
                    }
                    format = discovered;
                    source = link;
                    // Failures are cached as well, so a broken file is not decoded again until its
                    // size or modification time changes.
                    synchronized (CACHE) {
                        CACHE.put(path, new Inspection(
                                size, modified, registry, maximumBodies, maximumBlocks, discovered, link
                        ));
                        while (CACHE.size() > CACHE_LIMIT) CACHE.remove(CACHE.keySet().iterator().next());
                    }
                }
                if (format != null) {
                    result.add(new Entry(file, format, source));
                }
            } catch (final IOException ignored) {
            }
        }
        // The returned list is an immutable copy.
        return List.copyOf(result);
    }

    public record Entry(SubLevelSchematicFiles.Entry file, SubLevelSchematic.Format format, ResourceLocation source) {
        /**
         * Derives the source as it would be from an empty tag of the given format.
         */
        public Entry(final SubLevelSchematicFiles.Entry file, final SubLevelSchematic.Format format) {
            this(file, format, SchematicProvenance.source(new CompoundTag(), format));
        }
    }

    /**
     * Holds the decoded format and source together with every value that must match for the entry
     * to be reused.
     */
    private record Inspection(
            long size,
            FileTime modified,
            HolderGetter<Block> registry,
            int maximumBodies,
            int maximumBlocks,
            SubLevelSchematic.Format format,
            ResourceLocation source
    ) {
    }
}
