/*
 * Turns a graph selection analysis into a Markdown bullet list that describes each selected node
 * in plain words, followed by notices about boundaries, loops and limits. Each public entry point
 * first calls prepare, which rebuilds three shared maps from the analysis. It then walks the steps
 * in dependency order from ordered, skips literals and routes that other steps already absorb, and
 * builds each sentence through stage. Input wires are described by value, which follows route
 * chains back to their source. All wording goes through t, so a translation can replace every
 * English template.
 */
package com.solraro.gadgetsandgizmos.lib.graph.explain;

import static com.solraro.gadgetsandgizmos.lib.graph.explain.GraphNodeMeaning.Operation.*;

import com.solraro.gadgetsandgizmos.lib.graph.explain.GraphSelectionAnalysis.Expression;
import com.solraro.gadgetsandgizmos.lib.graph.explain.GraphSelectionAnalysis.Step;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

final class GraphMarkdownExplanation {
    /**
     * Upper bound on how many visible steps are listed, both in explain and in steps.
     */
    private static final int MAX_STEPS = 96;
    /**
     * Character budget for the finished Markdown; explain trims whole paragraphs to stay near it.
     */
    private static final int MAX_TEXT = 48_000;

    private final GraphExplanation.TextResolver text;
    /**
     * Insertion order follows the node-id sort in prepare, so any iteration over this map,
     * including the cycle fallback in ordered, runs in id order.
     */
    private final Map<String, Step> byId = new LinkedHashMap<>();
    /**
     * Ids that some step names as a predecessor; hidden uses this set to suppress literals and
     * routes that feed another step.
     */
    private final Set<String> consumed = new HashSet<>();
    /**
     * For each node id, the output ports that in-selection wires read from it; source lists these
     * as example readings.
     */
    private final Map<String, Set<String>> usedPorts = new HashMap<>();

    GraphMarkdownExplanation(GraphExplanation.TextResolver text) {
        this.text = text;
    }

    /**
     * The result is built as a list of bullet paragraphs joined by blank lines: the step sentences
     * come first, then the selection-wide notices, then trimming to MAX_TEXT.
     */
    String explain(GraphSelectionAnalysis analysis) {
        prepare(analysis);
        List<String> parts = new ArrayList<>();
        int steps = 0;
        for (Step step : ordered()) {
            if (hidden(step)) continue;
            // The counter is checked before it is incremented, so the 97th visible step breaks
            // with steps at 97; that is the only way the later steps > MAX_STEPS check fires.
            // Exactly 96 visible steps leaves steps at 96 and adds no limit notice.
            if (steps++ >= MAX_STEPS) break;
            parts.add("- " + stage(step));

            // Custom markdown is indented by two spaces on every line so it renders nested under
            // the step's bullet.
            String custom = step.meaning().settings().get("functionMarkdown");
            if (custom != null && !custom.isBlank()) {
                parts.add(custom.lines().map(line -> "  " + line).collect(Collectors.joining("\n")));
            }

            // Only steps that cause effects get trigger analysis; other operations are described
            // by their stage sentence alone.
            if ((step.meaning().operation() == ACTION
                    || step.meaning().operation() == VARIABLE_WRITE
                    || step.meaning().operation() == FUNCTION)
                    && !step.paths().isEmpty()) {
                // When no path is complete, the condition summary is skipped by the continue,
                // because conditions on an unconnected path say nothing about when the step runs.
                if (step.paths().stream().noneMatch(GraphSelectionAnalysis.ExecutionPath::connected)) {
                    parts.add("- " + t("no_trigger",
                            "%s has no complete trigger connected within this selection.",
                            name(step)));
                    continue;
                }

                // Each connected, conditional path becomes its conditions joined by "and", and
                // distinct paths are joined by "or". For example, paths [A true, B false] and [C
                // true] give "A and B is false or C".
                List<String> routes = step.paths().stream()
                        .filter(GraphSelectionAnalysis.ExecutionPath::connected)
                        .filter(path -> !path.conditions().isEmpty())
                        .map(path -> String.join(t("and", " and "),
                                path.conditions().stream().map(this::condition).toList()))
                        .distinct()
                        .toList();
                // Connected paths with no conditions produce no route, so if every connected path
                // is unconditional no "only runs when" sentence is added.
                if (!routes.isEmpty()) {
                    parts.add("- " + t("only_when",
                            "%s only runs when %s.", name(step), String.join(t("or", " or "), routes)));
                }
            }
        }

        if (analysis.selectedCount() == 0) {
            parts.add("- " + t("empty", "Select some nodes to explain."));
        }
        // A boundary that enters the selection means an input or trigger comes from outside; one
        // that does not enter is an output leaving it.
        if (analysis.boundaries().stream().anyMatch(GraphSelectionAnalysis.Boundary::entering)) {
            parts.add("- " + t("outside_inputs",
                    "Some inputs or triggers come from nodes outside this selection."));
        }
        if (analysis.boundaries().stream().anyMatch(boundary -> !boundary.entering())) {
            parts.add("- " + t("outside_outputs",
                    "Some outputs continue to nodes outside this selection."));
        }

        // Notices are reduced to their codes, so several notices with the same code add only one
        // bullet.
        Set<String> notices = new HashSet<>();
        analysis.notices().forEach(notice -> notices.add(notice.code()));
        if (notices.contains("cycle")) {
            parts.add("- " + t("cycle",
                    "Some connections loop back on themselves. Their final result cannot be determined here."));
        }
        if (notices.contains("reference")) {
            parts.add("- " + t("reference",
                    "Some variables, functions or named events could not be found in the saved graph."));
        }
        if (notices.contains("unsupported")) {
            parts.add("- " + t("unsupported",
                    "Some node types are unfamiliar, so their behaviour cannot be fully explained."));
        }
        // Port, topology and ambiguity problems share one generic sentence about missing or
        // conflicting connections.
        if (notices.contains("port") || notices.contains("topology") || notices.contains("ambiguous")) {
            parts.add("- " + t("invalid", "Some connections are missing or conflict with each other."));
        }
        if (steps > MAX_STEPS || notices.contains("limit")) {
            parts.add("- " + t("limit",
                    "This selection is too large or complex to explain completely."));
        }

        String markdown = String.join("\n\n", parts);
        if (markdown.length() <= MAX_TEXT) return markdown;
        // Trimming cuts at the last paragraph break at or before MAX_TEXT, so no bullet is split.
        // If there is no break, end is -1, Math.max turns it into 0, and only the limit notice
        // remains. The appended notice can push the result slightly past MAX_TEXT.
        int end = markdown.lastIndexOf("\n\n", MAX_TEXT);
        return markdown.substring(0, Math.max(0, end))
                + "\n\n- " + t("limit", "This selection is too large or complex to explain completely.");
    }

    /**
     * Gives one sentence per visible node, using the same order, hiding rule and MAX_STEPS cap as
     * explain. It leaves out custom function markdown, trigger lines and notices.
     */
    List<GraphExplanation.NodeStep> steps(GraphSelectionAnalysis analysis) {
        prepare(analysis);
        return ordered().stream()
                .filter(step -> !hidden(step))
                .limit(MAX_STEPS)
                .map(step -> new GraphExplanation.NodeStep(step.nodeId(), stage(step)))
                .toList();
    }

    /**
     * Clears and refills the shared maps so that each call depends only on the analysis passed in;
     * ordered, hidden, source, value and usedControl all read this state.
     */
    private void prepare(GraphSelectionAnalysis analysis) {
        byId.clear();
        consumed.clear();
        usedPorts.clear();

        // Sorting by node id before insertion makes byId iteration deterministic; if two steps
        // share an id, the later one replaces the earlier.
        analysis.steps().stream()
                .sorted(Comparator.comparing(Step::nodeId))
                .forEach(step -> byId.put(step.nodeId(), step));
        byId.values().forEach(step -> consumed.addAll(step.predecessors()));
        // Only wires from an in-selection node with a non-blank id are counted, so external or
        // unset inputs never add example ports.
        byId.values().forEach(step -> step.inputs().values().stream()
                .filter(value -> !value.external() && !value.nodeId().isBlank())
                .forEach(value -> usedPorts.computeIfAbsent(value.nodeId(), ignored -> new HashSet<>())
                        .add(value.port())));
    }

    // Orders steps after their predecessors, ties by node id; steps left over in cycles are appended last.
    private List<Step> ordered() {
        // Counts each step's distinct predecessors that are inside the selection; predecessors
        // outside it are ignored, so a step whose parents all lie outside is ready immediately.
        Map<String, Integer> pending = new HashMap<>();
        Map<String, List<String>> children = new HashMap<>();
        for (Step step : byId.values()) {
            List<String> parents = step.predecessors().stream()
                    .filter(byId::containsKey)
                    .distinct()
                    .toList();
            pending.put(step.nodeId(), parents.size());
            for (String parent : parents) {
                children.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(step.nodeId());
            }
        }

        // This is Kahn's topological sort. The string priority queue always releases the
        // lexicographically smallest ready id, which settles ties between steps that are ready
        // together.
        PriorityQueue<String> ready = new PriorityQueue<>();
        pending.forEach((nodeId, count) -> {
            if (count == 0) ready.add(nodeId);
        });

        List<Step> ordered = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while (!ready.isEmpty()) {
            String nodeId = ready.remove();
            // The done set guards against a node being queued twice.
            if (!done.add(nodeId)) continue;
            ordered.add(byId.get(nodeId));
            for (String child : children.getOrDefault(nodeId, List.of())) {
                // Children are only recorded for steps that are in pending, so computeIfPresent
                // always finds the child and returns the count after the decrement. For example, a
                // child with two parents reaches 0 and is queued only after its second parent is
                // emitted.
                if (pending.computeIfPresent(child, (ignored, count) -> count - 1) == 0) {
                    ready.add(child);
                }
            }
        }
        // Steps that never reached zero pending parents sit on or behind a cycle; they are
        // appended in byId id order.
        byId.forEach((nodeId, step) -> {
            if (done.add(nodeId)) ordered.add(step);
        });
        return ordered;
    }

    /**
     * A literal or route that another step lists as a predecessor is already folded into that
     * consumer's sentence by value, so listing it again would repeat it.
     */
    private boolean hidden(Step step) {
        return (step.meaning().operation() == LITERAL || step.meaning().operation() == ROUTE)
                && consumed.contains(step.nodeId());
    }

    /**
     * The "value" input is described once up front because many single-input operations below use
     * it directly.
     */
    private String stage(Step step) {
        GraphNodeMeaning meaning = step.meaning();
        String value = value(step.inputs().get("value"));
        return switch (meaning.operation()) {
            case EVENT -> event(step);
            // The detailed range sentence is used only when all four limits are plain literals
            // inside the selection; otherwise the limits cannot be quoted.
            case MAP_RANGE -> known(step, "in_min", "in_max", "out_min", "out_max")
                    ? t("range", "%s sends its value through %s, changing the range from %s–%s to %s–%s.",
                    subject(step.inputs().get("value")), name(step), input(step, "in_min"), input(step, "in_max"),
                    input(step, "out_min"), input(step, "out_max"))
                    : t("range_connected", "%s changes %s from its input range to its output range. Some range limits come from other inputs or are missing.",
                    name(step), value);
            case RAMP -> ramp(step);
            case ROUND -> t("round", "%s rounds %s to the nearest whole number.", name(step), value);
            case FLOOR -> t("floor", "%s rounds %s down to a whole number.", name(step), value);
            case CEIL -> t("ceil", "%s rounds %s up to a whole number.", name(step), value);
            case SMOOTHING -> t("smooth", "%s smooths changes in %s so the output changes more gradually.", name(step), value);
            case VARIABLE_WRITE -> t("store", "%s is stored in the variable %s.",
                    capital(value), bold(meaning.settings().getOrDefault("variable", meaning.label())));
            case VARIABLE_READ -> t("read_variable", "%s reads the current value of the variable %s.",
                    name(step), bold(meaning.settings().getOrDefault("variable", meaning.label())));
            case ADD -> t("add", "%s adds %s and %s.", name(step), input(step, "a"), input(step, "b"));
            // Port b is named first, so the sentence reads as a minus b.
            case SUBTRACT -> t("subtract", "%s subtracts %s from %s.", name(step), input(step, "b"), input(step, "a"));
            case MULTIPLY -> t("multiply", "%s multiplies %s by %s.", name(step), input(step, "a"), input(step, "b"));
            case DIVIDE -> t("divide", "%s divides %s by %s.", name(step), input(step, "a"), input(step, "b"));
            case COMPARE -> t("compare", "%s checks whether %s.", name(step), comparison(step.inputs()));
            case AND -> t("and_check", "%s checks that %s and %s are both true.", name(step), input(step, "a"), input(step, "b"));
            case OR -> t("or_check", "%s checks whether either %s or %s is true.", name(step), input(step, "a"), input(step, "b"));
            case NOT -> t("invert", "%s reverses the true/false value of %s.", name(step), value);
            case CLAMP -> t("clamp", "%s keeps %s between %s and %s.", name(step), value, input(step, "min"), input(step, "max"));
            case SELECT -> t("select", "%s chooses %s when %s is true, otherwise %s.",
                    name(step), input(step, "true"), input(step, "condition"), input(step, "false"));
            case CONTROL -> t("control", "%s compares %s with the target %s and calculates a correction.",
                    name(step), input(step, "actual"), input(step, "target"));
            // A branch reads its "condition" port when present and falls back to "open".
            case BRANCH -> t("branch", "%s follows its true or false output depending on %s.",
                    name(step), input(step, step.inputs().containsKey("condition") ? "condition" : "open"));
            case SWITCH -> t("switch", "%s chooses an output using %s.", name(step), input(step, "selector"));
            case LOOP -> t("loop", "%s repeats its body up to %s times, then continues through its completion output.",
                    name(step), input(step, "iterations"));
            case FLOW -> flow(step);
            case ACTION -> action(step);
            case FUNCTION -> t("function", "%s calls the function %s.", name(step), bold(meaning.settings().getOrDefault("function", meaning.label())));
            case SOURCE -> source(step);
            case LITERAL -> t("literal", "%s supplies the value %s.", name(step), escape(meaning.settings().getOrDefault("value", "")));
            case ROUTE -> t("route", "%s passes %s onwards.", name(step), value);
            case UNKNOWN -> t("unknown", "%s is an unfamiliar node. Its behaviour cannot be determined from its connections alone.", name(step));
            case GENERIC -> generic(step);
        };
    }

    /**
     * Chooses the wording by inputKind. A binding or key event describes its pulse edge, a compare
     * predicate describes an update-time comparison, and anything else names its trigger setting
     * or label.
     */
    private String event(Step step) {
        GraphNodeMeaning meaning = step.meaning();
        if ("binding".equals(meaning.settings().get("inputKind"))) {
            String binding = meaning.settings().getOrDefault("binding", "");
            String target = binding.isBlank()
                    ? t("its_input", "its input")
                    : bold(binding);
            // A missing or unrecognised pulse setting is treated as "both" edges.
            return switch (meaning.settings().getOrDefault("pulse", "both")) {
                case "rising" -> t("input_rising", "%s sends a pulse when %s becomes active.",
                        name(step), target);
                case "falling" -> t("input_falling", "%s sends a pulse when %s becomes inactive.",
                        name(step), target);
                default -> t("input_both",
                        "%s sends a pulse when %s becomes active and again when it becomes inactive.",
                        name(step), target);
            };
        }
        if ("key".equals(meaning.settings().get("inputKind"))) {
            // The key is shown in brackets, with "?" when no binding is configured.
            String key = bold("[" + meaning.settings().getOrDefault("binding", "?") + "]");
            String action = switch (meaning.settings().getOrDefault("pulse", "both")) {
                case "rising" -> t("key_pressed", "%s sends a pulse when %s is pressed.", name(step), key);
                case "falling" -> t("key_released", "%s sends a pulse when %s is released.", name(step), key);
                default -> t("key_both",
                        "%s sends a pulse when %s is pressed and again when it is released.",
                        name(step), key);
            };
            return action + " " + t("key_value",
                    "Its value is 1 while the key is held and 0 when released.");
        }
        // The operator is stored in the meaning's literals rather than wired, so a copy of the
        // inputs receives a synthetic LITERAL expression; comparison can then read it like a wired
        // operator without changing the step's own input map.
        if ("compare".equals(meaning.settings().get("predicate"))) {
            Map<String, Expression> values = new HashMap<>(step.inputs());
            values.put("operator", new Expression("", "operator", LITERAL,
                    meaning.literals().getOrDefault("operator", ""), Map.of(), false));
            return t("event_comparison", "%s sends a pulse on each update when %s.",
                    name(step), comparison(values));
        }
        return t("event", "%s starts this part of the graph when %s.",
                name(step), escape(meaning.settings().getOrDefault("trigger", meaning.label())));
    }

    /**
     * Rise, fall and reset delay are mentioned only when they are plain literals, since wired
     * values cannot be quoted as numbers.
     */
    private String ramp(Step step) {
        String result = t("ramp", "%s receives %s. Each pulse switches it between moving towards that value and returning towards 0.",
                name(step), value(step.inputs().get("value")));
        if (known(step, "rise")) result += " " + t("rise", "It rises by %s per tick.", input(step, "rise"));
        if (known(step, "fall")) {
            // number returns NaN for a non-numeric label; NaN never equals 0, so such a label
            // takes the "falls by" wording.
            if (number(step.inputs().get("fall")) == 0) {
                result += " " + t("no_fall", "Fall is 0, so it will not decrease.");
            } else result += " " + t("fall", "It falls by %s per tick.", input(step, "fall"));
        }
        // The reset-delay sentence appears only for a literal value greater than zero; 0 and NaN
        // both fail the check.
        if (known(step, "reset_delay") && number(step.inputs().get("reset_delay")) > 0) {
            result += " " + t("reset_delay", "It waits %s ticks before falling.", input(step, "reset_delay"));
        }
        return result;
    }

    /**
     * A configured description wins. Otherwise the ports that downstream nodes read are listed,
     * with underscores shown as spaces, sorted, and capped at six.
     */
    private String source(Step step) {
        String description = step.meaning().settings().getOrDefault("description", "");
        if (!description.isBlank()) {
            return t("described", "%s: %s", name(step), escape(description));
        }
        List<String> labels = usedPorts.getOrDefault(step.nodeId(), Set.of()).stream()
                .map(port -> port.replace('_', ' '))
                .sorted()
                .limit(6)
                .toList();
        return labels.isEmpty()
                ? t("source", "%s supplies data to the connected nodes.", name(step))
                : t("source_ports", "%s supplies readings such as %s.",
                name(step), escape(String.join(", ", labels)));
    }

    /**
     * A configured named event takes precedence over property writes, and the step is described as
     * sending that event.
     */
    private String action(Step step) {
        GraphNodeMeaning meaning = step.meaning();
        if (meaning.settings().containsKey("event")) {
            return t("send_event", "%s sends the named event %s.", name(step), bold(meaning.settings().get("event")));
        }
        String configuredTarget = meaning.settings()
                .getOrDefault("targetLabel", String.join(", ", meaning.targets()));
        Expression targetWire = step.inputs().get("target");
        // A wired target with a node id is described through value; failing that, the configured
        // label or joined targets are used, and if both are blank the sentence has no target
        // phrase.
        String target = targetWire != null && !targetWire.nodeId().isBlank()
                ? t("to_target", " on %s", value(targetWire))
                : configuredTarget.isBlank() ? "" : t("to_target", " on %s", escape(configuredTarget));
        List<String> changes = new ArrayList<>();
        step.inputs().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // Structural ports are never reported as properties being set.
                    if (Set.of("target", "merge_like_ports", "type", "default").contains(entry.getKey())) return;
                    // When the meaning declares effect inputs, only those ports count as changes;
                    // when it declares none, every remaining port does.
                    if (!meaning.effectInputs().isEmpty() && !meaning.effectInputs().contains(entry.getKey())) {
                        return;
                    }
                    // Unset inputs are left out rather than reported as "an input that is not
                    // set".
                    if (entry.getValue().operation() == UNKNOWN && entry.getValue().nodeId().isBlank()) return;
                    String port = meaning.inputLabels().getOrDefault(entry.getKey(), entry.getKey().replace('_', ' '));
                    changes.add(t("property", "%s to %s",
                            escape(port),
                            value(entry.getValue())));
                });
        // At most four property changes are listed, in port-name order.
        String result = changes.isEmpty()
                ? t("action", "%s carries out its configured action%s.", name(step), target)
                : t("write", "%s sets %s%s.",
                name(step), String.join(", ", changes.subList(0, Math.min(4, changes.size()))), target);
        // The intent sentence needs both the controlDestination flag and a CONTROL node somewhere
        // upstream, which usesControl checks.
        if ("true".equals(meaning.settings().get("controlDestination")) && usesControl(step)) {
            result += " " + t("intent", "This appears intended to adjust the measured value towards its target; it does not guarantee that the control will work.");
        }
        return result;
    }

    /**
     * Searches upstream breadth-first through in-selection wires, since removeFirst takes from the
     * front and addAll appends at the back. It does not walk past another ACTION or
     * VARIABLE_WRITE. The visited set stops loops, and the 4,096 cap bounds the work.
     */
    private boolean usesControl(Step source) {
        Deque<String> pending = new ArrayDeque<>(source.inputs().values().stream()
                .filter(value -> !value.nodeId().isBlank() && !value.external())
                .map(Expression::nodeId)
                .toList());
        Set<String> visited = new HashSet<>();
        while (!pending.isEmpty() && visited.size() < 4_096) {
            String nodeId = pending.removeFirst();
            if (!visited.add(nodeId)) continue;
            Step previous = byId.get(nodeId);
            if (previous == null) continue;
            if (previous.meaning().operation() == CONTROL) return true;
            if (previous.meaning().operation() == ACTION
                    || previous.meaning().operation() == VARIABLE_WRITE) continue;
            pending.addAll(previous.inputs().values().stream()
                    .filter(value -> !value.nodeId().isBlank() && !value.external())
                    .map(Expression::nodeId)
                    .toList());
        }
        return false;
    }

    /**
     * A configured description wins. Otherwise up to three distinct wired or literal inputs are
     * named in port order; with none, the node's non-exec outputs are listed with their types.
     */
    private String generic(Step step) {
        String description = step.meaning().settings().getOrDefault("description", "");
        if (!description.isBlank()) {
            return t("described", "%s: %s", name(step), escape(description));
        }
        // Unwired, non-literal inputs are filtered out so unset ports do not crowd the sentence.
        List<String> inputs = step.inputs().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .filter(value -> !value.nodeId().isBlank() || value.operation() == LITERAL)
                .map(this::value)
                .distinct()
                .limit(3)
                .toList();
        List<String> outputs = step.meaning().definition().outputs().entrySet().stream()
                .filter(entry -> !entry.getValue().equals("exec"))
                .map(entry -> entry.getKey().replace('_', ' ') + " (" + entry.getValue() + ")")
                .toList();
        return inputs.isEmpty()
                ? t("source_ports", "%s supplies readings such as %s.",
                name(step), escape(String.join(", ", outputs)))
                : t("generic_inputs", "%s uses %s to produce its output.",
                name(step), String.join(", ", inputs));
    }

    /**
     * A literal ticks input is checked before count, so a node that has both is described as a
     * wait.
     */
    private String flow(Step step) {
        if (known(step, "ticks")) return t("wait", "%s waits %s ticks before continuing.", name(step), input(step, "ticks"));
        if (known(step, "count")) return t("count", "%s allows its output to run up to %s times.", name(step), input(step, "count"));
        return t("flow", "%s passes execution to the connected steps.", name(step));
    }

    /**
     * A comparison condition is spelled out in full, and any other condition expression is
     * described through value. The outcome then adjusts it: "true" or "exec" leave it as is,
     * "false" adds "is false", and any other outcome, such as a switch case 2, gives "X selects
     * 2".
     */
    private String condition(GraphSelectionAnalysis.Condition condition) {
        String base = condition.expression().operation() == COMPARE
                ? comparison(condition.expression().inputs())
                : value(condition.expression());
        return switch (condition.outcome()) {
            case "true", "exec" -> base;
            case "false" -> t("false", "%s is false", base);
            default -> t("case", "%s selects %s", base, escape(condition.outcome()));
        };
    }

    /**
     * Quotes are stripped from the operator label, so a quoted ">=" still matches. An unrecognised
     * or missing operator falls back to generic wording, and a missing a or b is described as not
     * set.
     */
    private String comparison(Map<String, Expression> inputs) {
        Expression operatorValue = inputs.get("operator");
        String operator = operatorValue == null ? "" : operatorValue.label().replace("\"", "");
        String word = switch (operator) {
            case "==" -> t("equal", "equals");
            case "!=" -> t("unequal", "does not equal");
            case ">" -> t("greater", "is greater than");
            case "<" -> t("less", "is less than");
            case ">=" -> t("at_least", "is at least");
            case "<=" -> t("at_most", "is at most");
            default -> t("compared", "matches the configured comparison with");
        };
        return value(inputs.get("a")) + " " + word + " " + value(inputs.get("b"));
    }

    private String input(Step step, String port) {
        return value(step.inputs().get(port));
    }

    /**
     * Every named port must be present, literal and inside the selection; with no ports given it
     * returns true.
     */
    private boolean known(Step step, String... ports) {
        for (String port : ports) {
            Expression value = step.inputs().get(port);
            if (value == null || value.operation() != LITERAL || value.external()) return false;
        }
        return true;
    }

    private double number(Expression value) {
        try {
            return Double.parseDouble(value.label());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /**
     * Uses the producing node's bold name when that node is in the selection, and otherwise the
     * capitalised description of the value; a null value reaches value and reads as not set.
     */
    private String subject(Expression value) {
        Step step = value == null ? null : byId.get(value.nodeId());
        return step == null ? capital(value(value)) : name(step);
    }

    /**
     * Turns one input expression into a phrase. Unset inputs and external inputs get fixed
     * wordings, and literals are quoted directly. Anything else is described as an output of the
     * node that produces it, found after following any route chain.
     */
    private String value(Expression value) {
        if (value == null || (value.operation() == UNKNOWN && value.nodeId().isBlank())) {
            return t("missing", "an input that is not set");
        }
        if (value.external()) {
            return t("external", "%s from outside this selection", escape(value.label()));
        }
        if (value.operation() == LITERAL) return escape(value.label());

        // Follow route nodes back to the value they pass on.
        Set<String> seen = new HashSet<>();
        // Follows route nodes through their "value" input. The seen set stops at a loop, and the
        // 32-node cap bounds long chains.
        while (seen.size() < 32 && seen.add(value.nodeId())) {
            Step step = byId.get(value.nodeId());
            if (step == null) return escape(value.label());
            // A literal node is named by its targetLabel setting, then its value setting, then the
            // wire's own label.
            if (step.meaning().operation() == LITERAL) {
                return escape(step.meaning().settings().getOrDefault(
                        "targetLabel",
                        step.meaning().settings().getOrDefault("value", value.label())));
            }
            // The walk stops at a non-route node or at a route with no "value" input; that node is
            // then described as the producer below.
            if (step.meaning().operation() != ROUTE || !step.inputs().containsKey("value")) {
                break;
            }
            value = step.inputs().get("value");
            if (value.operation() == UNKNOWN && value.nodeId().isBlank()) {
                return t("missing", "an input that is not set");
            }
            if (value.external()) {
                return t("external", "%s from outside this selection", escape(value.label()));
            }
            if (value.operation() == LITERAL) return escape(value.label());
        }

        Step step = byId.get(value.nodeId());
        if (step == null) return escape(value.label());
        // Ports named value, Out, Result, result or blank count as a node's main output, so the
        // phrase omits the port name.
        return Set.of("value", "Out", "Result", "result", "").contains(value.port())
                ? t("output", "the output from %s", name(step))
                : t("port", "the %s from %s", escape(value.port().replace('_', ' ')), name(step));
    }

    private String name(Step step) {
        return bold(step.meaning().label());
    }

    private String bold(String value) {
        return "**" + escape(value) + "**";
    }

    /**
     * Only the first character is upper-cased. Locale.ROOT keeps the result independent of the
     * default locale's case rules.
     */
    private String capital(String value) {
        return value.isBlank() ? value : value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    /**
     * Control characters such as newlines become spaces, so a label cannot break a bullet across
     * lines. Markdown syntax characters get a backslash, so "a_b" becomes "a\_b" and renders
     * literally.
     */
    private String escape(String value) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character)) {
                builder.append(' ');
                continue;
            }
            if ("\\*_[]()#!<>|".indexOf(character) >= 0 || character == '`') builder.append('\\');
            builder.append(character);
        }
        return builder.toString();
    }

    /**
     * Every key shares the step prefix; the fallback is the English template, and its %s slots
     * take the arguments in order.
     */
    private String t(String id, String fallback, Object... arguments) {
        return text.resolve("gadgetsngizmos.graph.explain.step." + id, fallback, arguments);
    }
}
