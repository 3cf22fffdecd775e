/*
 * Splits strings in three ways selected by a SplitMode whose display ids map back from text,
 * falling back to Delimiter. Literal splitting keeps every empty piece, line splitting normalizes
 * CRLF before splitting on LF, and the regex mode returns the matched text itself rather than the
 * pieces between matches.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Helpers for splitting strings literally, by line or by regular expression matches. */
public final class GraphStringOperations {
    public enum SplitMode {
        DELIMITER("Delimiter"),
        REGEX("Regex"),
        LINE_FEED("CRLF / LF");

        private final String id;

        SplitMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public static List<String> optionIds() {
            return List.of(DELIMITER.id, REGEX.id, LINE_FEED.id);
        }

        /**
         * Matching ignores case; an unknown or null id yields DELIMITER.
         */
        public static SplitMode fromId(String id) {
            for (var mode : values()) {
                if (mode.id.equalsIgnoreCase(id)) return mode;
            }
            return DELIMITER;
        }
    }

    private GraphStringOperations() {}

    /** Splits the input using the given mode; the separator is ignored for line splitting. */
    public static List<String> split(String input, String separator, SplitMode mode) {
        if (mode == SplitMode.LINE_FEED) return splitLines(input);
        // Regex mode returns matches, not the pieces between them: "a1b22" with "\\d+" gives ["1",
        // "22"].
        return mode == SplitMode.REGEX
                ? regexMatches(input, separator, false)
                : splitLiteral(input, separator, false);
    }

    /** Splits on LF, treating CRLF as a single line boundary. */
    public static List<String> splitLines(String input) {
        // A lone CR stays inside its line; "a\r\nb\n" gives ["a", "b", ""].
        return splitLiteral(input == null ? "" : input.replace("\r\n", "\n"), "\n", false);
    }

    /** Split without interpreting the delimiter as a regular expression. */
    public static List<String> splitLiteral(String input, String delimiter, boolean splitEmptyDelimiter) {
        var value = input == null ? "" : input;
        var separator = delimiter == null ? "" : delimiter;
        // An empty delimiter returns the whole input as one element, or one element per code point
        // when requested, so surrogate pairs are not broken apart.
        if (separator.isEmpty()) {
            return splitEmptyDelimiter ? value.codePoints().mapToObj(Character::toString).toList()
                    : List.of(value);
        }
        var result = new ArrayList<String>();
        var start = 0;
        int index;
        // Unlike String.split, empty pieces are kept, including trailing ones: "a,,b," gives ["a",
        // "", "b", ""]. Searching resumes after each separator, so "aaa" split on "aa" gives ["",
        // "a"].
        while ((index = value.indexOf(separator, start)) >= 0) {
            result.add(value.substring(start, index));
            start = index + separator.length();
        }
        result.add(value.substring(start));
        return List.copyOf(result);
    }

    /** Returns whole matches by default; optional capture groups follow their matches in scan order. */
    public static List<String> regexMatches(String input, String pattern, boolean includeGroups) {
        var matches = new ArrayList<String>();
        try {
            // A null or empty pattern becomes ".*", which on "ab" matches "ab" and then the empty
            // string at the end, giving ["ab", ""].
            var expression = Pattern.compile(pattern == null || pattern.isEmpty() ? ".*" : pattern);
            Matcher matcher = expression.matcher(input == null ? "" : input);
            while (matcher.find()) {
                var groups = includeGroups ? matcher.groupCount() : 0;
                for (var index = 0; index <= groups; index++) {
                    var value = matcher.group(index);
                    // Groups that did not take part in a match are added as empty strings, keeping
                    // positions aligned.
                    matches.add(value == null ? "" : value);
                }
            }
        } catch (PatternSyntaxException ignored) {
            // An invalid pattern yields an empty list, the same as no matches.
            return List.of();
        }
        return List.copyOf(matches);
    }
}
