/*
 * Normalizes comparison operand types and operator spellings. It decides whether an equality flag
 * or an ordering sign satisfies an operator. Callers work out equality and a compare-style sign
 * themselves and pass them to matches. The numbers method does this for doubles, including the NaN
 * case.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Locale;

/** Shared equality and ordering domain for every comparison facet. */
public final class GraphComparison
{
    private GraphComparison() {}

    public static String operandType(final String connectedType, final String literalType)
    {
        // A connected port type wins unless it is missing, blank or any; then the literal's type
        // is used. For example, connected any with literal int gives number.
        final String raw = connectedType == null || connectedType.isBlank() || "any".equals(connectedType)
                ? literalType : connectedType;
        final String canonical = raw == null || raw.isBlank() || "exec".equals(raw) ? "any" : raw;
        return switch (canonical)
        {
            case "integer", "int", "float", "double" -> "number";
            default -> canonical;
        };
    }

    public static String normalizeOperator(final String raw)
    {
        if (raw == null)
            return "";
        String text = raw.trim().toLowerCase(Locale.ROOT);
        // Symbol-only operators are kept as typed. In word forms, hyphens and underscores become
        // spaces and whitespace runs collapse, so Less_Than-Or  Equal becomes less than or equal,
        // which maps to <=.
        if (!text.matches("[<>=!~]+"))
            text = text.replace('-', ' ').replace('_', ' ').replaceAll("\\s+", " ");
        return switch (text)
        {
            case "==", "===", "eq", "equal", "equals", "equal to", "is" -> "==";
            case "!=", "!==", "~=", "not equal", "not equals", "not equal to", "ne", "is not" -> "!=";
            case "<", "less", "less than", "lt" -> "<";
            case "<=", "less or equal", "less equal", "less than or equal", "lte",
                 "less than or equal to", "less than or equals" -> "<=";
            case ">", "greater", "greater than", "gt" -> ">";
            case ">=", "greater or equal", "greater equal", "greater than or equal", "gte",
                 "greater than or equal to", "greater than or equals" -> ">=";
            // An unrecognized operator normalizes to the empty string, and matches then returns
            // false for it.
            default -> "";
        };
    }

    public static boolean matches(final String raw, final boolean equal, final int comparison)
    {
        // The operator is normalized again here, so callers may pass raw text or a form already
        // normalized.
        return switch (normalizeOperator(raw))
        {
            case "==" -> equal;
            case "!=" -> !equal;
            case "<" -> comparison < 0;
            case "<=" -> comparison <= 0;
            case ">" -> comparison > 0;
            case ">=" -> comparison >= 0;
            default -> false;
        };
    }

    public static boolean numbers(final double a, final double b, final String raw)
    {
        final String op = normalizeOperator(raw);
        // NaN is unequal to everything, including NaN, so only != holds when either side is NaN.
        if (Double.isNaN(a) || Double.isNaN(b))
            return "!=".equals(op);
        // a == b is tested first so that 0.0 and -0.0 count as equal. Double.compare alone would
        // order -0.0 below 0.0.
        return matches(op, a == b, a == b ? 0 : Double.compare(a, b));
    }
}
