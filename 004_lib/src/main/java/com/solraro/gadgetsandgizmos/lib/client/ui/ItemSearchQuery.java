/*
 * Search over named entries (items, sounds, textures, members) as item browsers do: the query is
 * split on whitespace and every term must match, ignoring case. "@term" matches the entry's mod,
 * "#term" one of its tags, "-term" must not match, and a plain term matches the name or the id.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ItemSearchQuery {
    /** What a query is matched against. */
    public record Entry(String id, String name, String mod, List<String> tags) {
        public Entry {
            id = id == null ? "" : id;
            name = name == null ? "" : name;
            mod = mod == null ? "" : mod;
            tags = List.copyOf(tags);
        }
    }

    private ItemSearchQuery() {
    }

    /** The entry of an item stack: its registry id, hover name, namespace and item tags. */
    public static Entry item(ResourceLocation id, ItemStack stack) {
        List<String> tags = new ArrayList<>();
        stack.getTags().forEach(tag -> tags.add(tag.location().toString()));
        return new Entry(id.toString(), stack.getHoverName().getString(), id.getNamespace(), tags);
    }

    /** The item of a registry id, as an entry. */
    public static Entry item(ResourceLocation id) {
        return item(id, new ItemStack(BuiltInRegistries.ITEM.get(id)));
    }

    public static Predicate<Entry> compile(String query) {
        Predicate<Entry> result = entry -> true;
        if (query == null) return result;
        for (String raw : query.strip().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (raw.isEmpty()) continue;
            boolean negate = raw.startsWith("-") && raw.length() > 1;
            String term = negate ? raw.substring(1) : raw;
            Predicate<Entry> match;
            if (term.startsWith("@")) {
                String mod = term.substring(1);
                match = entry -> entry.mod().toLowerCase(Locale.ROOT).contains(mod);
            } else if (term.startsWith("#")) {
                String tag = term.substring(1);
                match = entry -> entry.tags().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(tag));
            } else {
                match = entry -> entry.name().toLowerCase(Locale.ROOT).contains(term)
                        || entry.id().toLowerCase(Locale.ROOT).contains(term);
            }
            result = result.and(negate ? match.negate() : match);
        }
        return result;
    }
}
