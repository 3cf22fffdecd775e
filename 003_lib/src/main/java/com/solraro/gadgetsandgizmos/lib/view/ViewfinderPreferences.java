/*
 * Holds frame and grid guide toggles per view reference and round-trips them through lists of
 * stringified NBT. write turns each entry into its reference tag plus Frame and Grid booleans, and
 * read replaces all entries by parsing such strings back.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

import org.jetbrains.annotations.Nullable;

/** Per-source Viewfinder guide toggles. */
public final class ViewfinderPreferences {
    /**
     * Insertion order fixes write's output order; setting an existing source again keeps its
     * original position.
     */
    private final Map<ViewReference, Settings> sources = new LinkedHashMap<>();

    public record Settings(boolean frame, boolean grid) {
    }

    public Settings get(@Nullable ViewReference source, Settings defaults) {
        // A null source, or one with no stored settings, yields the caller's defaults.
        return source == null ? defaults : sources.getOrDefault(source, defaults);
    }

    public void set(ViewReference source, Settings settings) {
        sources.put(Objects.requireNonNull(source), Objects.requireNonNull(settings));
    }

    public void read(List<? extends String> entries) {
        // Clearing first makes read a full replacement rather than a merge.
        sources.clear();
        for (String entry : entries) {
            if (entry == null) {
                continue;
            }
            // A malformed entry is skipped without discarding the others.
            try {
                CompoundTag tag = TagParser.parseTag(entry);
                ViewReference source = ViewReference.fromTag(tag);
                // Entries whose reference does not resolve or that lack either byte flag are
                // skipped; for duplicate references the last entry wins.
                if (source != null && tag.contains("Frame", Tag.TAG_BYTE) && tag.contains("Grid", Tag.TAG_BYTE)) {
                    set(source, new Settings(tag.getBoolean("Frame"), tag.getBoolean("Grid")));
                }
            } catch (CommandSyntaxException | IllegalArgumentException ignored) {
            }
        }
    }

    public List<String> write() {
        return sources.entrySet().stream().map(entry -> {
            // Each entry's key is serialized first, and the Frame and Grid flags are added to that
            // tag.
            CompoundTag tag = entry.getKey().toTag();
            tag.putBoolean("Frame", entry.getValue().frame());
            tag.putBoolean("Grid", entry.getValue().grid());
            return tag.toString();
        }).toList();
    }
}
