/*
 * Estimates simulated compute cost for graphs, SCMs and Lua scripts in the units loadNanos
 * reports. Every sum and product saturates at MAX_LOAD and treats negatives as zero. graphWork and
 * scmWork turn saved sizes into a Workload, and its sample adds a smooth per-tick variation within
 * about 2 percent from seeded noise. An instance accumulates instruction baselines for one tick
 * between beginTick calls, and nodeBaseline supplies those baselines from registered values or
 * category defaults.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.graph.GraphNodeDefinition;

import java.util.HashMap;
import java.util.Map;

/** Deterministic, noise-backed simulated compute load. */
public final class SimulatedComputeProfiler {
    public static final long MAX_LOAD = 1_000_000_000_000L;
    public static final double DEFAULT_WORK_MULTIPLIER = 24.0;
    public static final int LOAD_WINDOW = 20;
    private static final double SAVED_WORK_SCALE = 0.15;

    /** Static work with a seed for its per-tick noise. */
    public record Workload(long work, long seed) {
        public static final Workload EMPTY = new Workload(0L, 0L);

        public long sample(long tick, double multiplier) {
            if (work <= 0L) return 0L;
            // Noise keyframes sit every LOAD_WINDOW ticks and are blended with smoothstep; floor
            // division keeps negative ticks continuous. At tick 45 the interval is 2 and the
            // fraction is 0.25, so the blend is 0.15625 between noise(seed + 2) and noise(seed +
            // 3).
            long interval = Math.floorDiv(tick, LOAD_WINDOW);
            double fraction = Math.floorMod(tick, LOAD_WINDOW) / (double) LOAD_WINDOW;
            double blend = fraction * fraction * (3.0 - 2.0 * fraction);
            double from = noise(seed + interval), to = noise(seed + interval + 1L);
            // Maps interpolated noise in 0..1 to a factor from 0.98 up to just under 1.02.
            double variation = 0.98 + 0.04 * (from + (to - from) * blend);
            return (long) Math.min(MAX_LOAD, calibratedLoad(work, multiplier) * variation);
        }
    }

    /**
     * Saved graph complexity from node, connection and script work; data is charged
     * in 32 byte buckets.
     */
    public static Workload graphWork(int activeNodes, int passiveNodes, int connections,
                                     long dataBytes, long scriptWork, long seed) {
        // Negative inputs are rejected here rather than treated as zero.
        if (activeNodes < 0 || passiveNodes < 0 || connections < 0 || dataBytes < 0L || scriptWork < 0L)
            throw new IllegalArgumentException("Invalid saved graph workload");
        long nodes = add(multiply(activeNodes, 4_000L), multiply(passiveNodes, 2_000L));
        long wires = multiply(connections, 1_000L);
        // Data is charged per started 32-byte bucket: 100 bytes make 4 buckets, or 500 work.
        long data = multiply((Math.min(MAX_LOAD, dataBytes) + 31L) / 32L, 125L);
        // Three active and two passive nodes, 5 connections and 100 bytes sum to 16,000 + 5,000 +
        // 500 = 21,500, scaled by 0.15 to 3,225.
        return new Workload(calibratedLoad(add(add(nodes, wires), add(data, scriptWork)), SAVED_WORK_SCALE), seed);
    }

    /** Static complexity for an SCM. */
    public static Workload scmWork(ScmWork work, long seed) {
        return new Workload(calibratedLoad(scmLoad(work), SAVED_WORK_SCALE), seed);
    }

    /**
     * Mixes the seed with xor-shifts and multiplications, then scales the top 53 bits into 0 up to
     * but not including 1. The same seed always gives the same output.
     */
    private static double noise(long seed) {
        long value = seed + 0x9E3779B97F4A7C15L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /**
     * Guarded by the synchronized static methods below. Entries also cache category fallbacks from
     * their first lookup.
     */
    private static final Map<String, Long> NODE_BASELINES = new HashMap<>();
    /**
     * Fallback cost chosen by category for nodes whose id has no registered baseline; unknown
     * categories cost 4,000.
     */
    private static final Map<String, Long> CATEGORY_BASELINES = Map.ofEntries(
            Map.entry("core", 1_000L), Map.entry("events", 1_000L), Map.entry("logic", 1_500L),
            Map.entry("math", 2_000L), Map.entry("mathematics", 2_000L), Map.entry("variables", 1_500L),
            Map.entry("strings", 4_000L), Map.entry("collections", 8_000L),
            Map.entry("world", 16_000L), Map.entry("ship", 12_000L),
            Map.entry("ship_control", 12_000L), Map.entry("display", 8_000L),
            Map.entry("sensors", 8_000L), Map.entry("lua", 2_000L));

    /**
     * Running total for the current tick; beginTick must be called to start each tick.
     */
    private long load;

    public void beginTick() { load = 0L; }
    public void instruction(long baseline) { load = add(load, Math.max(0L, baseline)); }
    public long loadNanos() { return load; }

    /**
     * Registering an id again with the same value is accepted, and a different value throws.
     * nodeBaseline caches the category fallback, so registering a differing value after an id was
     * first looked up also throws.
     */
    public static synchronized void registerNodeBaseline(String id, long nanos) {
        if (id == null || id.isBlank() || nanos < 0L || nanos > MAX_LOAD)
            throw new IllegalArgumentException("Invalid simulated node baseline");
        Long previous = NODE_BASELINES.putIfAbsent(id, nanos);
        if (previous != null && previous != nanos)
            throw new IllegalStateException("Conflicting simulated node baseline: " + id);
    }

    public static synchronized long nodeBaseline(GraphNodeDefinition node) {
        // A missing definition costs 2,000.
        if (node == null) return 2_000L;
        return NODE_BASELINES.computeIfAbsent(node.id(),
                id -> CATEGORY_BASELINES.getOrDefault(node.category(), 4_000L));
    }

    public static long add(long left, long right) {
        // Each operand is clamped to 0..MAX_LOAD first, so the sum is at most twice MAX_LOAD and
        // cannot overflow a long before the final cap; add(-5, 10) is 10.
        return Math.min(MAX_LOAD, Math.min(MAX_LOAD, Math.max(0L, left)) + Math.min(MAX_LOAD, Math.max(0L, right)));
    }

    public static long calibratedLoad(long work, double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier <= 0.0)
            throw new IllegalArgumentException("Invalid simulated work multiplier");
        // Negative work counts as 0, and the product is capped before the cast.
        return (long) Math.min(MAX_LOAD, Math.max(0L, work) * multiplier);
    }

    private static long multiply(long left, long right) {
        if (left <= 0L || right <= 0L) return 0L;
        // Comparing against a quotient detects overflow before multiplying: 2,000,000,000 exceeds
        // MAX_LOAD / 1,000, so multiply(2,000,000,000, 1,000) returns MAX_LOAD.
        return left > MAX_LOAD / right ? MAX_LOAD : left * right;
    }

    /** SCM dimensions that determine its load. */
    public record ScmWork(int actuators, int bearings, int sublevels, int routes, boolean initializing,
                          int aerodynamicSurfaces) {
        /**
         * Five-value form with no aerodynamic surfaces.
         */
        public ScmWork(int actuators, int bearings, int sublevels, int routes, boolean initializing) {
            this(actuators, bearings, sublevels, routes, initializing, 0);
        }
    }

    public static long scmLoad(ScmWork work) {
        // Not initializing, with 2 actuators, 1 bearing and 1 route, gives 5,000 + 16,000 + 12,000
        // + 32,000 = 65,000; negative counts add nothing.
        long load = work.initializing() ? 20_000L : 5_000L;
        load = add(load, multiply(Math.max(0, work.actuators()), 8_000L));
        load = add(load, multiply(Math.max(0, work.bearings()), 12_000L));
        load = add(load, multiply(Math.max(0, work.sublevels()), 4_000L));
        load = add(load, multiply(Math.max(0, work.aerodynamicSurfaces()), 4_000L));
        return add(load, multiply(Math.max(0, work.routes()), 32_000L));
    }

    /** Measured Lua source features. */
    public record LuaComplexity(long instructions, long calls, long loadNanos) {}

    public static LuaComplexity luaComplexity(String source) {
        // Single-pass scan. Text after -- is skipped to the line end, and a quoted string is one
        // token with backslash escapes stepped over. Each run of letters, digits and underscores
        // is one token, and every other non-space character is one token, with ( also counted as a
        // call. print(1) gives 4 tokens and 1 call, so load is 1,000 + 500 + 1,000 = 2,500.
        if (source == null || source.isBlank()) return new LuaComplexity(0L, 0L, 0L);
        long tokens = 0L;
        long calls = 0L;
        long loops = 0L;
        for (int idx = 0, length = source.length(); idx < length; ) {
            char chr = source.charAt(idx);
            if (chr == '-' && idx + 1 < length && source.charAt(idx + 1) == '-') {
                idx += 2;
                while (idx < length && source.charAt(idx) != '\n') idx++;
            } else if (chr == '\'' || chr == '"') {
                tokens++;
                char quote = chr;
                idx++;
                while (idx < length) {
                    char next = source.charAt(idx++);
                    if (next == '\\' && idx < length) idx++;
                    else if (next == quote) break;
                }
            } else if (Character.isLetterOrDigit(chr) || chr == '_') {
                int start = idx++;
                while (idx < length && (Character.isLetterOrDigit(source.charAt(idx)) || source.charAt(idx) == '_')) idx++;
                tokens++;
                // The length check stops identifiers such as format from matching for; while and
                // repeat loops add a flat 32 iterations.
                if (source.regionMatches(start, "for", 0, 3) && idx - start == 3) {
                    loops += loopIterations(source, idx);
                } else if ((source.regionMatches(start, "while", 0, 5) && idx - start == 5)
                        || (source.regionMatches(start, "repeat", 0, 6) && idx - start == 6)) {
                    loops += 32;
                }
            } else if (Character.isWhitespace(chr)) {
                idx++;
            } else {
                tokens++;
                if (chr == '(') calls++;
                idx++;
            }
        }
        // Each estimated loop iteration adds 500 on top of the 1,000 base.
        long load = add(1_000L, add(multiply(tokens, 125L), add(multiply(calls, 1_000L), multiply(loops, 500L))));
        return new LuaComplexity(tokens, calls, load);
    }

    /** Estimates the iterations of an explicit numeric loop, capped at 256; other loops count as 32. */
    private static long loopIterations(String source, int start) {
        // Only the 128 characters after for are searched, and only the text between the first =
        // and the first do is parsed.
        String header = source.substring(start, Math.min(source.length(), start + 128));
        int body = header.indexOf("do");
        int equals = header.indexOf('=');
        // A generic for with no = before do counts as 32.
        if (body < 0 || equals < 0 || equals > body) return 32L;
        String[] bounds = header.substring(equals + 1, body).split(",", 3);
        if (bounds.length < 2) return 32L;
        try {
            double first = Double.parseDouble(bounds[0].trim());
            double last = Double.parseDouble(bounds[1].trim());
            double step = bounds.length > 2 ? Double.parseDouble(bounds[2].trim()) : 1.0;
            if (!Double.isFinite(first) || !Double.isFinite(last) || !Double.isFinite(step) || step == 0.0) return 32L;
            // for i = 1, 10 do gives 10, and for i = 10, 1, -2 do gives floor(4.5) + 1 = 5. A
            // range running against its step clamps to 0, and a non-literal bound such as n falls
            // to 32 through the parse error.
            return (long) Math.clamp(Math.floor((last - first) / step) + 1.0, 0.0, 256.0);
        } catch (NumberFormatException error) {
            return 32L;
        }
    }
}
