/*
 * Turns a GraphSelectionAnalysis into plain-text paragraphs. explain walks each selected behaviour
 * and renders its operation and its execution paths. It then adds any controller intent or
 * reference notes, and finally appends notices about boundaries and analysis codes. Values are
 * rendered recursively by expression, which every other renderer calls, so all rendering draws on
 * one instance-wide budget that each explain call resets at its start. Every phrase goes through
 * t, which prefixes the key and hands a format-string fallback to the TextResolver. Output is
 * capped per expression, per number of behaviours and per total text.
 */
package com.solraro.gadgetsandgizmos.lib.graph.explain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds plain-text explanations of a graph selection. Expression rendering is
 * bounded by depth and by a shared budget of remaining renderings.
 */
public final class GraphExplanation {
    /**
     * At most 48 behaviour paragraphs are written; with 50 behaviours, 48 are rendered and one
     * more paragraph reports "2 further operations were omitted."
     */
    private static final int MAX_BEHAVIOURS = 48;
    /**
     * Cap on one rendered expression, applied at every recursion level: a longer string is cut to
     * 420 characters plus an ellipsis.
     */
    private static final int MAX_EXPRESSION = 420;
    /**
     * Cap on the joined explanation in characters, measured before the closing limit notice is
     * added.
     */
    private static final int MAX_TEXT = 48_000;
    /** Expression renderings still allowed for the current explanation. */
    private int remaining;
    private final TextResolver text;

    public GraphExplanation() {
        // The default resolver ignores the key and formats the fallback with Locale.ROOT, so every
        // fallback is a format string whose %s slots take the args.
        this((key, fallback, args) -> String.format(Locale.ROOT, fallback, args));
    }

    public GraphExplanation(TextResolver text) {
        this.text = text;
    }

    public String explainMarkdown(GraphSelectionAnalysis analysis) {
        // Delegates to a fresh GraphMarkdownExplanation that shares only the resolver; this
        // instance's rendering budget is not passed along.
        return new GraphMarkdownExplanation(text).explain(analysis);
    }

    public List<NodeStep> explainSteps(GraphSelectionAnalysis analysis) {
        return new GraphMarkdownExplanation(text).steps(analysis);
    }

    /** Supplies localized presentation text. */
    @FunctionalInterface
    public interface TextResolver {
        /**
         * The key arrives already prefixed by t; fallback is a format string and args fill its %s
         * placeholders in order.
         */
        String resolve(String key, String fallback, Object... args);
    }

    /** Markdown produced for one selected node within the selection-wide explanation. */
    public record NodeStep(String nodeId, String markdown) {
    }

    public String explain(GraphSelectionAnalysis analysis) {
        // Reset before the empty check, so each call starts with a full budget that every
        // expression rendered below shares.
        remaining = 32_768;
        List<String> paragraphs = new ArrayList<>();
        if (analysis.selectedCount() == 0) {
            return t("empty", "Select one or more nodes to explain.");
        }

        for (GraphSelectionAnalysis.Behaviour behaviour : analysis.behaviours()) {
            if (paragraphs.size() >= MAX_BEHAVIOURS) {
                break;
            }
            paragraphs.add(behaviour(behaviour));
        }
        // Counts what the loop skipped; for example, 50 behaviours give 2.
        if (analysis.behaviours().size() > MAX_BEHAVIOURS) {
            paragraphs.add(t("more", "%s further operations were omitted.", analysis.behaviours().size() - MAX_BEHAVIOURS));
        }

        long entering = analysis.boundaries().stream().filter(GraphSelectionAnalysis.Boundary::entering).count();
        // Every boundary that is not entering is counted as leaving.
        long leaving = analysis.boundaries().size() - entering;
        if (entering > 0) {
            paragraphs.add(t("entering", "%s connections enter from outside the selection; their sources are external dependencies.", entering));
        }
        if (leaving > 0) {
            paragraphs.add(t("leaving", "%s connections leave the selection; downstream behaviour is outside this explanation.", leaving));
        }
        // Codes go into a set, so repeated notices of one kind add a single paragraph; paragraph
        // order follows the checks below, not the order of the notices.
        Set<String> codes = new HashSet<>();
        analysis.notices().forEach(notice -> codes.add(notice.code()));
        if (codes.contains("cycle")) paragraphs.add(t("cycle", "Cyclic dependencies are present. Traversal stops at cycles; execution and convergence are not assumed."));
        if (codes.contains("reference")) paragraphs.add(t("reference", "Some named references cannot be resolved from the saved graph."));
        if (codes.contains("unsupported")) paragraphs.add(t("unsupported", "Some node types have no supported semantics; only their configured connections can be described."));
        // These four codes share one paragraph.
        if (codes.contains("port") || codes.contains("topology") || codes.contains("ambiguous") || codes.contains("selection")) {
            paragraphs.add(t("invalid", "Missing endpoints, invalid ports or ambiguous configuration limit this explanation."));
        }
        // The same paragraph serves when the budget ran out during rendering above, so some
        // expressions were reduced to bare labels.
        if (codes.contains("limit") || remaining <= 0) {
            paragraphs.add(t("limit", "Analysis limits were reached; this explanation is incomplete."));
        }

        String res = String.join("\n\n", paragraphs);
        // Truncation at MAX_TEXT may cut mid-word, and the appended notice makes the result longer
        // than MAX_TEXT.
        return res.length() <= MAX_TEXT ? res : res.substring(0, MAX_TEXT) + "\n\n"
            + t("limit", "Analysis limits were reached; this explanation is incomplete.");
    }

    /**
     * Renders one behaviour paragraph. It picks a body phrase by operation and wraps it in one
     * sentence per execution path. It then appends controller intent, reference notes and, for
     * unknown nodes, their inputs.
     */
    private String behaviour(GraphSelectionAnalysis.Behaviour behaviour) {
        GraphNodeMeaning node = behaviour.meaning();
        // Actions, variable writes and functions are described as effects: a name, targets and
        // input assignments.
        boolean effect = node.operation() == GraphNodeMeaning.Operation.ACTION
            || node.operation() == GraphNodeMeaning.Operation.VARIABLE_WRITE
            || node.operation() == GraphNodeMeaning.Operation.FUNCTION;
        String body;
        if (effect) {
            String action = node.settings().getOrDefault("action", node.label());
            List<String> targets = new ArrayList<>(node.targets());
            // A wired "target" input with a non-blank node id replaces the configured targets with
            // its single rendered expression.
            var wired = behaviour.inputs().get("target");
            if (wired != null && !wired.nodeId().isBlank()) {
                targets = List.of(expression(wired, 0));
            }
            String target = targets.isEmpty() ? "" : t("on_targets", " on %s", String.join(", ", targets));
            List<String> vals = new ArrayList<>();
            // Inputs are sorted by key for stable wording; target was already used above.
            behaviour.inputs().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                if (entry.getKey().equals("target") || entry.getKey().equals("merge_like_ports")) {
                    return;
                }
                // When effectInputs is non-empty it acts as an allow-list; an empty set admits
                // every input.
                if (!node.effectInputs().isEmpty() && !node.effectInputs().contains(entry.getKey())) {
                    return;
                }
                var value = entry.getValue();
                // Inputs that are unknown and not wired to any node are skipped.
                if (value.operation() == GraphNodeMeaning.Operation.UNKNOWN && value.nodeId().isBlank()) {
                    return;
                }
                vals.add(t("assignment", "%s = %s",
                    node.inputLabels().getOrDefault(entry.getKey(), entry.getKey()), expression(value, 0)));
            });
            // At most 8 assignments are listed; for example, 10 values show 8 plus " and 2 other
            // configured inputs".
            String using = vals.isEmpty() ? "" : t("using", " using %s", join(vals, 8));
            body = action + target + using;
        } else if (node.operation() == GraphNodeMeaning.Operation.EVENT) {
            body = t("event", "provides an execution trigger for %s", node.settings().getOrDefault("trigger", node.label()));
            if (!behaviour.inputs().isEmpty()) {
                body += t("using", " using %s", arguments(behaviour.inputs(), 0));
            }
        } else if (node.operation() == GraphNodeMeaning.Operation.SOURCE && node.definition().outputs().size() > 1) {
            body = t("source", "makes %s available (%s)", node.label(),
                join(node.outputLabels().entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .map(Map.Entry::getValue).toList(), 6, "additional_outputs", " and %s other outputs"));
            var target = behaviour.inputs().get("target");
            if (target != null && !target.nodeId().isBlank()) {
                body += t("on_targets", " on %s", expression(target, 0));
            }
        } else if (node.operation() == GraphNodeMeaning.Operation.UNKNOWN) {
            body = t("unknown", "contains unsupported node %s with %s inputs and %s outputs",
                node.label(), node.definition().inputs().size(), node.definition().outputs().size());
        } else {
            // Picks the alphabetically first output port whose type is not "exec", or "" if every
            // output is exec.
            String port = node.definition().outputs().keySet().stream().sorted().filter(key -> !"exec".equals(node.definition().outputs().get(key)))
                .findFirst().orElse("");
            // A control node may name its output in controlOutput (default "value"); that port
            // wins only if it exists.
            if (node.operation() == GraphNodeMeaning.Operation.CONTROL && node.definition().outputs().containsKey(node.settings().getOrDefault("controlOutput", "value"))) {
                port = node.settings().getOrDefault("controlOutput", "value");
            }
            String label = node.outputLabels().getOrDefault(port, node.label());
            // Wraps the node itself as a non-external Expression so expression renders it with its
            // own inputs; a literal shows its configured value instead of its label.
            var val = new GraphSelectionAnalysis.Expression(behaviour.nodeId(), port, node.operation(),
                node.operation() == GraphNodeMeaning.Operation.LITERAL ? node.settings().getOrDefault("value", node.label()) : label,
                behaviour.inputs(), false);
            body = t("provides", "provides %s", expression(val, 0));
        }

        // The body has no capital or period yet; execution supplies both.
        String res = execution(body, behaviour.paths());
        // Only effects whose controlDestination setting is "true" search their input trees for a
        // controller.
        var controller = effect && "true".equals(node.settings().get("controlDestination"))
            ? findControl(behaviour.inputs()) : null;
        if (controller != null) {
            var actual = controller.inputs().get("actual");
            var target = controller.inputs().get("target");
            // The intent sentence needs both actual and target to be configured, meaning neither
            // is UNKNOWN.
            if (actual != null && target != null && actual.operation() != GraphNodeMeaning.Operation.UNKNOWN
                && target.operation() != GraphNodeMeaning.Operation.UNKNOWN) {
                res += " " + t("intent", "This appears intended to regulate %s towards %s using %s; the graph alone does not verify that it succeeds.",
                    expression(actual, 0), expression(target, 0), controller.label());
            }
        }
        for (GraphNodeMeaning.Reference ref : node.references()) {
            if (!ref.detail().isBlank()) res += " " + ref.detail();
            if (!ref.nodeIds().isEmpty()) {
                // Reports only how many node ids relate to the reference, not the ids themselves.
                res += " " + t("related", "Related %s references: %s.", ref.kind(), ref.nodeIds().size());
            }
        }
        if (node.operation() == GraphNodeMeaning.Operation.UNKNOWN && !behaviour.inputs().isEmpty()) {
            res += " " + t("known_inputs", "Connected or configured inputs: %s.", arguments(behaviour.inputs(), 0));
        }
        return res;
    }

    /**
     * No paths yields one capitalized sentence. Otherwise each path becomes "When trigger and
     * conditions through steps, body." For example, an outcome of "false" on condition x gives
     * "not (x)", and an outcome of "3" gives "x selects 3".
     */
    private String execution(String body, List<GraphSelectionAnalysis.ExecutionPath> paths) {
        if (paths.isEmpty()) return sentence(body);
        List<String> alternatives = new ArrayList<>();
        for (var path : paths) {
            // A path without a complete route still mentions the body.
            if (!path.connected()) {
                alternatives.add(t("untriggered", "No complete execution route is selected for this operation: %s.", body));
                continue;
            }
            List<String> conditions = new ArrayList<>();
            for (var condition : path.conditions()) {
                String val = expression(condition.expression(), 0);
                String option = condition.outcome();
                if (option.equals("true") || option.equals("exec")) conditions.add(val);
                else if (option.equals("false")) conditions.add(t("false", "not (%s)", val));
                else conditions.add(t("case", "%s selects %s", val, option));
            }
            String trigger = path.external()
                ? t("external_trigger", "execution enters from %s outside the selection", path.trigger())
                : path.trigger();
            if (!path.inputs().isEmpty()) {
                trigger = t("trigger_inputs", "%s (%s)", trigger, arguments(path.inputs(), 0));
            }
            String when = conditions.isEmpty() ? trigger
                : t("condition", "%s and %s", trigger, String.join(t("and", " and "), conditions));
            // Steps are printed in reverse of their stored order.
            String route = path.steps().isEmpty() ? ""
                : t("via", " through %s", String.join(", ", path.steps().reversed()));
            alternatives.add(t("when", "When %s%s, %s.", when, route, body));
        }
        // distinct drops identical sentences; for example, several unconnected paths all produce
        // the same text.
        return String.join(" ", alternatives.stream().distinct().toList());
    }

    /**
     * Renders one value tree recursively. Every call costs one unit of remaining. Past depth 10,
     * or once the budget reaches zero, the bare label is returned, so deep or wide trees end
     * early.
     */
    private String expression(GraphSelectionAnalysis.Expression val, int depth) {
        if (depth >= 10 || --remaining <= 0) return val.label();
        if (val.external()) return t("external", "external %s", val.label());
        // Positional operands are the inputs sorted by key, minus reset and operator, which are
        // never treated as operands.
        List<GraphSelectionAnalysis.Expression> args = val.inputs().entrySet().stream()
            .sorted(Map.Entry.comparingByKey()).filter(entry -> !Set.of("reset", "operator").contains(entry.getKey()))
            .map(Map.Entry::getValue).toList();
        // Both operands are rendered for every operation, spending budget even in cases that do
        // not use them.
        String a = operand(val, "a", args, 0, depth);
        String b = operand(val, "b", args, 1, depth);
        String res = switch (val.operation()) {
            case LITERAL, VARIABLE_READ -> val.label();
            case SOURCE -> val.inputs().containsKey("target")
                ? t("source_target", "%s on %s", val.label(), named(val, "target", depth)) : val.label();
            case UNKNOWN -> t("missing", "unconfigured %s", val.label());
            // A route passes through its first positional input.
            case ROUTE -> args.isEmpty() ? val.label() : expression(args.getFirst(), depth + 1);
            case ADD -> t("sum", "the sum of %s and %s", a, b);
            case SUBTRACT -> t("difference", "the difference (%s minus %s)", a, b);
            case MULTIPLY -> t("product", "%s scaled by %s", a, b);
            case DIVIDE -> t("quotient", "%s divided by %s", a, b);
            case AND -> t("both", "(%s and %s)", a, b);
            case OR -> t("either", "(%s or %s)", a, b);
            case NOT -> t("false", "not (%s)", args.isEmpty() ? val.label() : expression(args.getFirst(), depth + 1));
            case COMPARE -> compare(val, a, b, depth);
            case CONTROL -> t("correction", "%s correcting %s towards %s%s",
            val.label(), named(val, "actual", depth), named(val, "target", depth), controllerSettings(val.inputs(), depth));
            case CLAMP -> t("clamp", "%s limited between %s and %s", named(val, "value", depth),
            named(val, "min", depth), named(val, "max", depth));
            case MAP_RANGE -> t("range", "%s remapped from [%s, %s] to [%s, %s]", named(val, "value", depth),
            named(val, "in_min", depth), named(val, "in_max", depth), named(val, "out_min", depth), named(val, "out_max", depth));
            case SELECT -> t("choose", "%s when %s, otherwise %s", named(val, "true", depth),
            named(val, "condition", depth), named(val, "false", depth));
            // Remaining operations such as RAMP, ROUND or GENERIC read as "label from k = v, ...",
            // or as the bare label when the node has no inputs.
            default -> val.inputs().isEmpty() ? val.label() : t("transform", "%s from %s", val.label(), arguments(val.inputs(), depth));
        };
        return res.length() <= MAX_EXPRESSION ? res : res.substring(0, MAX_EXPRESSION) + "…";
    }

    /**
     * A literal operator is read with quotes removed and mapped to words, so ">=" gives "a is at
     * least b". Any other literal text is used verbatim, and a wired operator is rendered as its
     * own expression.
     */
    private String compare(GraphSelectionAnalysis.Expression val, String a, String b, int depth) {
        var op = val.inputs().get("operator");
        if (op != null && op.operation() == GraphNodeMeaning.Operation.LITERAL) {
            String operator = op.label().replace("\"", "");
            String word = switch (operator) {
                case "==" -> t("equal", "equals");
                case "!=" -> t("unequal", "does not equal");
                case ">" -> t("greater", "is greater than");
                case "<" -> t("less", "is less than");
                case ">=" -> t("at_least", "is at least");
                case "<=" -> t("at_most", "is at most");
                default -> operator;
            };
            return t("comparison_result", "%s %s %s", a, word, b);
        }
        return t("comparison", "a comparison of %s and %s using %s", a, b,
            op == null ? t("missing_operator", "an unconfigured operator") : expression(op, depth + 1));
    }

    /**
     * Uses the named input if present, else the positional argument at idx; for example, inputs
     * {x, y} with no a or b give a = x and b = y.
     */
    private String operand(GraphSelectionAnalysis.Expression val, String name,
                           List<GraphSelectionAnalysis.Expression> args, int idx, int depth) {
        var arg = val.inputs().get(name);
        if (arg == null && args.size() > idx) arg = args.get(idx);
        return arg == null ? t("missing", "unconfigured %s", name) : expression(arg, depth + 1);
    }

    /**
     * Unlike operand, there is no positional fallback; a missing key reads as unconfigured.
     */
    private String named(GraphSelectionAnalysis.Expression val, String key, int depth) {
        var arg = val.inputs().get(key);
        return arg == null ? t("missing", "unconfigured %s", key) : expression(arg, depth + 1);
    }

    private String arguments(Map<String, GraphSelectionAnalysis.Expression> inputs, int depth) {
        return argumentsExcept(inputs, Set.of(), depth);
    }

    /**
     * Lists the controller's configured extra inputs, skipping unknown ones plus actual and
     * target, which the sentence already names; returns "" when none remain.
     */
    private String controllerSettings(Map<String, GraphSelectionAnalysis.Expression> inputs, int depth) {
        Map<String, GraphSelectionAnalysis.Expression> configured = new LinkedHashMap<>();
        inputs.entrySet().stream().filter(entry -> entry.getValue().operation() != GraphNodeMeaning.Operation.UNKNOWN)
            .forEach(entry -> configured.put(entry.getKey(), entry.getValue()));
        String res = argumentsExcept(configured, Set.of("actual", "target"), depth);
        return res.isEmpty() ? "" : " (" + res + ")";
    }

    /**
     * Sorted by key and limited to the first six, labelled with raw port keys rather than
     * inputLabels.
     */
    private String argumentsExcept(Map<String, GraphSelectionAnalysis.Expression> inputs, Set<String> omitted, int depth) {
        List<String> vals = new ArrayList<>();
        inputs.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .filter(entry -> !omitted.contains(entry.getKey())).limit(6)
            .forEach(entry -> vals.add(t("assignment", "%s = %s", entry.getKey(), expression(entry.getValue(), depth + 1))));
        return String.join(", ", vals);
    }

    /**
     * Breadth-first search of the input trees for the first CONTROL expression, nearest level
     * first and keys sorted within a level. The identity set keeps shared or cyclic subtrees from
     * being visited twice, and external inputs are not entered. At most 4096 items are taken
     * before the search gives up with null.
     */
    private GraphSelectionAnalysis.Expression findControl(Map<String, GraphSelectionAnalysis.Expression> inputs) {
        ArrayDeque<GraphSelectionAnalysis.Expression> pending = new ArrayDeque<>(inputs.entrySet().stream()
            .sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toList());
        Set<GraphSelectionAnalysis.Expression> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int visits = 0;
        while (!pending.isEmpty() && visits++ < 4096) {
            var next = pending.removeFirst();
            if (!seen.add(next) || next.external()) continue;
            if (next.operation() == GraphNodeMeaning.Operation.CONTROL) return next;
            pending.addAll(next.inputs().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue).toList());
        }
        return null;
    }

    /**
     * Shows the first limit values and appends a count of the rest.
     */
    private String join(List<String> vals, int limit) {
        return join(vals, limit, "additional", " and %s other configured inputs");
    }

    /**
     * Shows the first limit values and appends the count of the rest in the given wording.
     */
    private String join(List<String> vals, int limit, String key, String rest) {
        String res = String.join(", ", vals.subList(0, Math.min(limit, vals.size())));
        return vals.size() > limit ? res + t(key, rest, vals.size() - limit) : res;
    }

    private String sentence(String val) {
        // A blank input gives "" with no period.
        return val.isBlank() ? "" : val.substring(0, 1).toUpperCase(Locale.ROOT) + val.substring(1) + ".";
    }

    private String t(String key, String fallback, Object... args) {
        // Every key shares the gadgetsngizmos.graph.explain. prefix.
        return text.resolve("gadgetsngizmos.graph.explain." + key, fallback, args);
    }
}
