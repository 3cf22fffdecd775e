/*
 * Splits text into a list of strings, either around a literal separator or by collecting regex
 * matches, and treats null source or pattern text as empty. split picks the helper from a
 * SplitMode and always turns off their extra options. Both helpers return unmodifiable lists.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class GraphStringOperations {

    public enum SplitMode {
        DELIMITER("Delimiter"),
        REGEX("Regex");

        private final String id;

        SplitMode(final String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public static List<String> optionIds() {
            return List.of(DELIMITER.id, REGEX.id);
        }

        public static SplitMode fromId(final String id) {
            // Any id other than "Regex" in any letter case, null included, maps to DELIMITER, so
            // unknown ids fall back to literal splitting.
            return REGEX.id.equalsIgnoreCase(id) ? REGEX : DELIMITER;
        }
    }

    private GraphStringOperations() {
    }

    public static List<String> split(final String source, final String pattern, final SplitMode mode) {
        return mode == SplitMode.REGEX
                ? regexMatches(source, pattern, false)
                : splitLiteral(source, pattern, false);
    }

    public static List<String> splitLiteral(final String source, final String delimiter, final boolean keepEmpty) {
        final String text = source == null ? "" : source;
        final String separator = delimiter == null ? "" : delimiter;
        // With an empty separator, keepEmpty gives one string per code point ("ab" becomes
        // ["a","b"]); otherwise the whole text comes back as a single element. With a non-empty
        // separator, empty pieces are always kept whatever keepEmpty says: "a,,b" on "," gives
        // ["a","","b"].
        if (separator.isEmpty()) {
            return keepEmpty ? text.codePoints().mapToObj(Character::toString).toList() : List.of(text);
        }

        final List<String> result = new ArrayList<>();
        int start = 0;
        int at;
        // The search resumes after the matched separator, so matches never overlap: "aaa" split on
        // "aa" gives ["","a"].
        while ((at = text.indexOf(separator, start)) >= 0) {
            result.add(text.substring(start, at));
            start = at + separator.length();
        }
        // The tail after the last separator is always added, so text without the separator gives
        // one element and a trailing separator gives a trailing "".
        result.add(text.substring(start));
        return List.copyOf(result);
    }

    public static List<String> regexMatches(final String source, final String pattern, final boolean includeGroups) {
        final List<String> result = new ArrayList<>();
        try {
            // A null or empty pattern becomes ".*", which matches "abc" whole and then matches the
            // empty string at its end, giving ["abc",""].
            final Pattern compiled = Pattern.compile(pattern == null || pattern.isEmpty() ? ".*" : pattern);
            final Matcher matcher = compiled.matcher(source == null ? "" : source);
            while (matcher.find()) {
                // With includeGroups, each match adds group 0 followed by every capture group in
                // order, and a group that did not take part adds "".
                final int last = includeGroups ? matcher.groupCount() : 0;
                for (int group = 0; group <= last; group++) {
                    final String value = matcher.group(group);
                    result.add(value == null ? "" : value);
                }
            }
        } catch (final PatternSyntaxException ex) {
            // An invalid pattern gives an empty list instead of an exception, so bad user patterns
            // don't stop evaluation.
            return List.of();
        }
        return List.copyOf(result);
    }
}
