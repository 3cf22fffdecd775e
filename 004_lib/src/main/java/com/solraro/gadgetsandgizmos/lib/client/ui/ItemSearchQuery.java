/*
 * Search over named entries (items, sounds, textures, members) as item browsers do: the query is
 * split on whitespace and every term must match, ignoring case. "@term" matches the entry's mod,
 * "#term" one of its tags, "-term" must not match, and a plain term matches the name or the id.
 * A "quoted phrase" is one term, spaces included, and "|" separates alternatives: an entry is kept
 * when every term of any one alternative matches.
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
        Predicate<Entry> any = null;
        if (query == null) return entry -> true;
        for (List<String> alternative : alternatives(query.toLowerCase(Locale.ROOT))) {
            Predicate<Entry> result = entry -> true;
            for (String raw : alternative) {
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
            any = any == null ? result : any.or(result);
        }
        return any == null ? entry -> true : any;
    }

    /** The terms of each non-empty alternative: split on whitespace and "|" outside double quotes, quotes dropped. */
    private static List<List<String>> alternatives(String query) {
        List<List<String>> out = new ArrayList<>();
        List<String> terms = new ArrayList<>();
        StringBuilder term = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= query.length(); i++) {
            char c = i < query.length() ? query.charAt(i) : '|';
            if (c == '"' && i < query.length()) {
                quoted = !quoted;
            } else if (quoted && i < query.length() || !Character.isWhitespace(c) && c != '|') {
                term.append(c);
            } else {
                if (!term.isEmpty()) terms.add(term.toString());
                term.setLength(0);
                if (c == '|' && !terms.isEmpty()) {
                    out.add(terms);
                    terms = new ArrayList<>();
                }
            }
        }
        return out;
    }
}
