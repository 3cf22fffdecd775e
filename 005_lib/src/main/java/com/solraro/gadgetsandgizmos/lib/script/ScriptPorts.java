/*
 * Maintains a node's script-declared ports inside its CompoundTag: data and execution port groups,
 * per-side display order, and an ownership map from each port to the declaration key that created
 * it. change adds or removes one port with validation. programmatic wraps change for calls made by
 * a script and records ownership. reconcile runs when the source text changes, carrying renames
 * across and dropping ports whose declaration has disappeared. snapshot and apply copy only the
 * KEYS entries between tags, and runtimeSchema separately derives a session's port sets from typed
 * port maps.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.LuaGraphNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

public final class ScriptPorts {
    public static final String EXEC_INPUTS = "LuaExecInputs";
    public static final String EXEC_OUTPUTS = "LuaExecOutputs";
    public static final String PORT = "__lua_ports";

    /**
     * The OWNED compound holds one sub-compound per port group, named like the group itself. Each
     * sub-compound maps a port name to its declaration key, or to "" when no key is known.
     */
    public static final String OWNED = "LuaDeclaredPorts";
    /**
     * reconcile always sets this flag to true.
     */
    public static final String TRACKED = "LuaPortOwnershipTracked";

    /**
     * These are exactly the entries that snapshot copies, apply replaces, and that both use when
     * deciding whether anything changed.
     */
    public static final List<String> KEYS = List.of("DynamicInputs", "DynamicOutputs", EXEC_INPUTS,
            EXEC_OUTPUTS, "InputOrder", "OutputOrder", OWNED, TRACKED);

    private ScriptPorts() { }

    /**
     * outputs is copied through a LinkedHashMap so it keeps port order. The two sets go through
     * Set.copyOf and so have no defined iteration order.
     */
    public record RuntimeSchema(Map<String, String> outputs, Set<String> execInputs, Set<String> execOutputs) {
        public RuntimeSchema {
            outputs = Collections.unmodifiableMap(new LinkedHashMap<>(outputs));
            execInputs = Set.copyOf(execInputs);
            execOutputs = Set.copyOf(execOutputs);
        }
    }

    /**
     * Ports typed "exec" go to the execution sets. Other outputs go to the data map, except the
     * four built-in status outputs, and other inputs are dropped. For example, inputs {exec:exec,
     * a:number} with outputs {done:exec, valid:boolean, sum:number} give outputs {sum:number},
     * execInputs {exec} and execOutputs {done}.
     */
    public static RuntimeSchema runtimeSchema(Map<String, String> inputs, Map<String, String> outputs) {
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        LinkedHashSet<String> inputExec = new LinkedHashSet<>();
        LinkedHashSet<String> outputExec = new LinkedHashSet<>();
        inputs.forEach((port, type) -> { if ("exec".equals(type)) inputExec.add(port); });
        outputs.forEach((port, type) -> {
            if ("exec".equals(type)) outputExec.add(port);
            else if (!Set.of("valid", "error", "busy", "cc_tweaked_instance").contains(port)) data.put(port, type);
        });
        return new RuntimeSchema(data, inputExec, outputExec);
    }

    /**
     * An add that carries a declaration key absent from the stored LuaSource returns false before
     * anything is touched. Otherwise change runs first, so its exceptions leave ownership as it
     * was. An add records the key, or "" without one, when the port was just created, was already
     * owned, or a key was given. A pre-existing, unowned port added without a key therefore stays
     * unowned.
     */
    public static boolean programmatic(CompoundTag data, String name, boolean output, boolean execution,
            boolean remove, String declaration) {
        if (!remove && declaration != null && !declaration.isBlank() && data.contains("LuaSource")
                && ScriptPortDeclarations.read(data.getString("LuaSource")).stream()
                .noneMatch(val -> val.key().equals(declaration))) {
            return false;
        }
        boolean changed = change(data, name, output, execution, remove);
        String key = key(output, execution);
        CompoundTag owned = data.getCompound(OWNED);
        CompoundTag ports = owned.getCompound(key);
        if (remove) {
            ports.remove(name);
        } else if (changed || ports.contains(name) || declaration != null && !declaration.isBlank()) {
            ports.putString(name, declaration == null ? "" : declaration);
        }
        // Empty group and OWNED compounds are removed rather than kept, which keeps snapshots of
        // equivalent states equal.
        if (ports.isEmpty()) owned.remove(key);
        else owned.put(key, ports);
        if (owned.isEmpty()) data.remove(OWNED);
        else data.put(OWNED, owned);
        return changed;
    }

    public record Rename(String previous, String name, boolean output, boolean execution) { }

    /**
     * Declarations are paired by position within each of the four side and kind groups, and only
     * when a group's count is unchanged. A pair counts as a rename only when both names are
     * non-empty and differ, the new name passes the length and control-character checks, the old
     * name is gone from the new list and the new name is absent from the old list. Before [a, b]
     * and after [a, c] give b→c, while [a, b] to [b, a] gives none.
     */
    private static List<Rename> renames(List<ScriptPortDeclarations.Declaration> old,
            List<ScriptPortDeclarations.Declaration> next) {
        ArrayList<Rename> res = new ArrayList<>();
        for (boolean output : List.of(false, true)) {
            for (boolean execution : List.of(false, true)) {
                List<ScriptPortDeclarations.Declaration> before = old.stream()
                        .filter(val -> val.output() == output && val.execution() == execution).toList();
                List<ScriptPortDeclarations.Declaration> after = next.stream()
                        .filter(val -> val.output() == output && val.execution() == execution).toList();
                if (before.size() != after.size()) continue;
                for (int idx = 0; idx < before.size(); idx++) {
                    String from = before.get(idx).name(), to = after.get(idx).name();
                    if (from.isBlank() || to.isBlank() || to.length() > 64
                            || to.chars().anyMatch(Character::isISOControl) || from.equals(to)
                            || before.stream().anyMatch(val -> val.name().equals(to))
                            || after.stream().anyMatch(val -> val.name().equals(from))) {
                        continue;
                    }
                    res.add(new Rename(from, to, output, execution));
                }
            }
        }
        return List.copyOf(res);
    }

    public static boolean reconcile(CompoundTag data, String previous, String source) {
        return reconcile(data, previous, source, rename -> { });
    }

    /**
     * Steps run in a fixed order for each group. Ownership is first backfilled from the previous
     * source, then renames move each port's type, ownership, defaults, labels and order position.
     * Finally, owned ports with no matching declaration in the new source are removed. The result
     * compares KEYS snapshots, so ownership-only edits also count as a change.
     */
    public static boolean reconcile(CompoundTag data, String previous, String source, Consumer<Rename> renamedPort) {
        CompoundTag before = snapshot(data);
        CompoundTag owned = data.getCompound(OWNED);
        List<ScriptPortDeclarations.Declaration> old = ScriptPortDeclarations.read(previous);
        List<ScriptPortDeclarations.Declaration> next = ScriptPortDeclarations.read(source);
        List<Rename> renamed = renames(old, next);
        boolean changed = false;
        for (boolean output : List.of(false, true)) {
            for (boolean execution : List.of(false, true)) {
                String key = key(output, execution);
                CompoundTag ports = data.getCompound(key), names = owned.getCompound(key);
                // A port that exists, is declared by a literal name in the previous source and has
                // no owner yet is attributed to that old declaration's key. This lets it be
                // renamed or removed below.
                for (ScriptPortDeclarations.Declaration declaration : old) {
                    if (declaration.output() == output && declaration.execution() == execution
                            && !declaration.name().isBlank() && ports.contains(declaration.name())
                            && !names.contains(declaration.name())) names.putString(declaration.name(), declaration.key());
                }
                // Adopt execution endpoints that have no recorded declaration owner.
                if (execution) {
                    for (String name : ports.getAllKeys()) {
                        if (!names.contains(name)) {
                            names.putString(name, "");
                        }
                    }
                }
                for (Rename rename : renamed) {
                    // A rename is skipped unless the old port is both present and owned. It is
                    // also skipped if the new name is already a key of LuaGraphNode.ports for that
                    // side, which prevents one port from overwriting another.
                    if (rename.output() != output || rename.execution() != execution || !names.contains(rename.previous())
                            || !ports.contains(rename.previous())
                            || LuaGraphNode.ports(data, output).containsKey(rename.name())) {
                        continue;
                    }
                    String type = ports.getString(rename.previous());
                    ports.remove(rename.previous());
                    ports.putString(rename.name(), type);
                    data.put(key, ports);
                    String declaration = next.stream().filter(val -> val.output() == output
                            && val.execution() == execution && val.name().equals(rename.name()))
                            .map(ScriptPortDeclarations.Declaration::key).findFirst().orElse("");
                    names.remove(rename.previous());
                    names.putString(rename.name(), declaration);
                    // Defaults are stored by port name for both sides, while labels have a
                    // separate compound per side. Only the setting that exists under the old name
                    // is moved.
                    for (String settings : List.of("Defaults", output ? "OutputLabels" : "InputLabels")) {
                        CompoundTag values = data.getCompound(settings);
                        if (values.contains(rename.previous())) {
                            values.put(rename.name(), values.get(rename.previous()).copy());
                            values.remove(rename.previous());
                            data.put(settings, values);
                        }
                    }
                    String orderKey = output ? "OutputOrder" : "InputOrder";
                    GraphPortOrder.write(data, orderKey, GraphPortOrder.read(data, orderKey).stream()
                            .map(name -> name.equals(rename.previous()) ? rename.name() : name).toList());
                    changed = true;
                    renamedPort.accept(rename);
                }
                // The key set is copied because names is modified during the loop. Declaration
                // keys always start with the method name and are never empty, so an adopted ""
                // owner is kept only when some new declaration has the same name.
                for (String name : List.copyOf(names.getAllKeys())) {
                    String declaration = names.getString(name);
                    boolean retain = next.stream().anyMatch(val -> val.output() == output && val.execution() == execution
                            && (val.key().equals(declaration) || val.name().equals(name)));
                    if (!retain) {
                        changed |= change(data, name, output, execution, true);
                        names.remove(name);
                    }
                }
                if (names.isEmpty()) owned.remove(key);
                else owned.put(key, names);
            }
        }
        if (owned.isEmpty()) data.remove(OWNED);
        else data.put(OWNED, owned);
        data.putBoolean(TRACKED, true);
        return changed || !before.equals(snapshot(data));
    }

    /**
     * Maps the two flags to one of the four port-group tag names used by change and OWNED.
     */
    private static String key(boolean output, boolean execution) {
        return execution ? (output ? EXEC_OUTPUTS : EXEC_INPUTS)
                : output ? "DynamicOutputs" : "DynamicInputs";
    }

    /**
     * Names must be non-blank, at most 64 characters and free of control characters. Outputs
     * reserve the four status names and inputs reserve "name". A removal returns false when the
     * port is absent and otherwise also drops the port from the side's order. An add returns false
     * when a port of the same type already exists and throws for a different type. It also throws
     * once the side already has 64 ports, and otherwise appends the new port to the end of the
     * order.
     */
    public static boolean change(CompoundTag data, String name, boolean output, boolean execution,
            boolean remove) {
        if (name == null || name.isBlank() || name.length() > 64
                || name.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid script port name");
        }
        if ((output ? Set.of("valid", "error", "busy", "cc_tweaked_instance")
                : Set.of("name")).contains(name)) {
            throw new IllegalArgumentException("Reserved script port name");
        }
        String key = execution ? (output ? EXEC_OUTPUTS : EXEC_INPUTS)
                : output ? "DynamicOutputs" : "DynamicInputs";
        CompoundTag ports = data.getCompound(key);
        if (remove) {
            if (!ports.contains(name)) return false;
            ports.remove(name);
            data.put(key, ports);
            String orderKey = output ? "OutputOrder" : "InputOrder";
            GraphPortOrder.write(data, orderKey, GraphPortOrder.read(data, orderKey).stream()
                    .filter(port -> !name.equals(port)).toList());
            return true;
        }
        String existing = LuaGraphNode.ports(data, output).get(name), type = execution ? "exec" : "any";
        if (existing != null) {
            if (!existing.equals(type)) throw new IllegalArgumentException("Script port name conflicts with another port");
            return false;
        }
        if (LuaGraphNode.ports(data, output).size() >= 64) {
            throw new IllegalArgumentException("Scripts support at most 64 ports per side");
        }
        ports.putString(name, type);
        data.put(key, ports);
        String orderKey = output ? "OutputOrder" : "InputOrder";
        List<String> order = new ArrayList<>(GraphPortOrder.read(data, orderKey));
        order.add(name);
        GraphPortOrder.write(data, orderKey, order);
        return true;
    }

    /**
     * Takes deep copies of only the KEYS entries that are present, so later edits to data don't
     * alter the snapshot.
     */
    public static CompoundTag snapshot(CompoundTag data) {
        CompoundTag tag = new CompoundTag();
        for (String key : KEYS) {
            if (data.contains(key)) tag.put(key, data.get(key).copy());
        }
        return tag;
    }

    /**
     * Does nothing when every KEYS entry already equals the schema's. If the target has LuaSource,
     * a schema whose owned ports name a declaration key that the current source lacks by both key
     * and port name is rejected silently. Otherwise each KEYS entry is replaced with a copy, or
     * removed when the schema lacks it.
     */
    public static void apply(CompoundTag target, CompoundTag schema) {
        boolean same = true;
        for (String key : KEYS) {
            if (!Objects.equals(target.get(key), schema.get(key))) {
                same = false;
                break;
            }
        }
        if (same) {
            return;
        }
        if (target.contains("LuaSource")) {
            List<ScriptPortDeclarations.Declaration> current = ScriptPortDeclarations.read(target.getString("LuaSource"));
            CompoundTag owned = schema.getCompound(OWNED);
            for (boolean output : List.of(false, true)) {
                for (boolean execution : List.of(false, true)) {
                    CompoundTag names = owned.getCompound(key(output, execution));
                    for (String name : names.getAllKeys()) {
                        String declaration = names.getString(name);
                        if (!declaration.isBlank() && current.stream().noneMatch(val -> val.output() == output
                                && val.execution() == execution && (val.key().equals(declaration) || val.name().equals(name)))) {
                            return;
                        }
                    }
                }
            }
        }
        for (String key : KEYS) {
            if (schema.contains(key)) target.put(key, schema.get(key).copy());
            else target.remove(key);
        }
    }
}
