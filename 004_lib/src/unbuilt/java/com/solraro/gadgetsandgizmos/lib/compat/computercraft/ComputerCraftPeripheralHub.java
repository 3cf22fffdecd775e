/*
 * Publishes a set of targets as remote peripherals under one namespace to every computer that
 * attaches. refresh() reads the supplied targets, gives each a stable per-type id, builds the name
 * and alias maps, and publishes them as immutable snapshots. It then reconciles every attached
 * computer: it detaches wrappers whose target changed and attaches new ones, queuing
 * "peripheral_detach" and "peripheral" events. callRemote dispatches a Lua call through the
 * caller's own RemoteAccess wrapper, which refuses work once it is closed. Changes are
 * synchronized on the hub, while lookups read the volatile snapshots without locking.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptPeripheral;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.NotAttachedException;
import dan200.computercraft.api.peripheral.WorkMonitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Computer-local ComputerCraft peripheral namespace.
 * Exposes the supplied targets as remote peripherals to every attached computer.
 */
public final class ComputerCraftPeripheralHub {
    /**
     * A handler receives the target peripheral, the per-computer wrapper as its computer, a
     * context whose main-thread tasks recheck attachment, and the arguments after the name and
     * method.
     */
    @FunctionalInterface
    public interface Method {MethodResult call(IPeripheral peripheral, IComputerAccess server, ILuaContext lua, IArguments args) throws LuaException;}
    /**
     * Key identifies a target within its peripheral type, aliases are extra lookup names, and
     * references are only passed through to catalog().
     */
    public record Target(String key, IPeripheral peripheral, Map<String, Method> methods, Set<String> aliases, Set<String> references) {
        public Target(String key, IPeripheral peripheral, Map<String, Method> methods) {this(key, peripheral, methods, Set.of(), Set.of());}
        /**
         * Collections are copied so later changes to the caller's maps or sets do not reach the
         * hub; the copies reject null elements.
         */
        public Target {
            if (key == null || key.isBlank()) throw new IllegalArgumentException("A target key is required");
            Objects.requireNonNull(peripheral, "peripheral");
            methods = Map.copyOf(methods);
            aliases = Set.copyOf(aliases);
            references = Set.copyOf(references);
        }
    }

    private final String namespace;
    private final Supplier<? extends Collection<Target>> source;
    /**
     * Maps "type/key" to its assigned id; entries are never removed, so a target that disappears
     * and returns gets its old id back.
     */
    private final Map<String, String> ids = new HashMap<>();
    /**
     * Next free counter per peripheral type; it is only touched inside synchronized refresh().
     */
    private final Map<String, Integer> nextIds = new HashMap<>();
    /**
     * For each attached computer, the wrappers it currently holds, keyed by full name.
     */
    private final Map<IComputerAccess, Map<String, RemoteAccess>> computers = new ConcurrentHashMap<>();
    /**
     * The three maps below are replaced together by refresh() and read without locking.
     */
    private volatile Map<String, Target> targets = Map.of();
    private volatile Map<String, String> names = Map.of();
    private volatile Map<String, String> aliases = Map.of();

    public ComputerCraftPeripheralHub(String namespace, Supplier<? extends Collection<Target>> source) {
        if (namespace == null || namespace.isBlank()) throw new IllegalArgumentException("A hub namespace is required");
        this.namespace = namespace;
        this.source = Objects.requireNonNull(source, "source");
    }

    public synchronized void attach(IComputerAccess computer) {
        var attached = computers.computeIfAbsent(computer, ignored -> new ConcurrentHashMap<>());
        reconcile(computer, attached, targets);
    }

    public synchronized void detach(IComputerAccess computer) {
        var attached = computers.remove(computer);
        if (attached != null) attached.values().forEach(RemoteAccess::close);
    }

    public boolean hasComputers() {
        return !computers.isEmpty();
    }

    public synchronized void refresh() {
        var next = new LinkedHashMap<String, Target>();
        var nextNames = new LinkedHashMap<String, String>();
        var nextAliases = new LinkedHashMap<String, String>();
        var ambiguous = new java.util.LinkedHashSet<String>();

        for (var target : source.get()) {
            // Targets without methods are skipped before an id is assigned, so they consume no
            // counter value.
            if (target.methods().isEmpty()) continue;
            var type = target.peripheral().getType();
            var key = type + "/" + target.key();
            // Example: the first new key of type "monitor" makes merge return 1, giving id
            // "monitor_0"; the next new key of that type gets "monitor_1".
            var id = ids.computeIfAbsent(key, ignored -> type + "_" + (nextIds.merge(type, 1, Integer::sum) - 1));
            var name = namespace + "/" + id;

            var prev = targets.get(name);
            // Reusing the previous instance when nothing relevant changed keeps the identity check
            // in reconcile() from detaching and reattaching it.
            if (prev != null && sameTarget(prev, target)) target = prev;

            // If the source yields the same key twice, the first target wins.
            next.putIfAbsent(name, target);
            nextNames.putIfAbsent(id, name);
            for (var alias : target.aliases()) {
                // Blank aliases and the six side names are never used as aliases.
                if (alias.isBlank() || Set.of("top", "bottom", "left", "right", "front", "back").contains(alias)) continue;
                var prevName = nextAliases.putIfAbsent(alias, name);
                // An alias claimed by two different names is marked ambiguous and dropped below.
                if (prevName != null && !prevName.equals(name)) ambiguous.add(alias);
            }
        }

        // An alias is dropped if it is ambiguous, equals a full target name, or equals an id that
        // belongs to a different target; for example, alias "monitor_0" on "ns/monitor_1" is
        // dropped.
        nextAliases.entrySet().removeIf(entry -> ambiguous.contains(entry.getKey()) || next.containsKey(entry.getKey()) || nextNames.containsKey(entry.getKey()) && !nextNames.get(entry.getKey()).equals(entry.getValue()));
        // Surviving aliases also resolve through getPeripherals(); an id keeps priority over an
        // alias of the same text.
        nextAliases.forEach(nextNames::putIfAbsent);
        targets = Collections.unmodifiableMap(next);
        names = Collections.unmodifiableMap(nextNames);
        aliases = Collections.unmodifiableMap(nextAliases);
        // Snapshots are published before reconciling, so attach callbacks already see the new
        // targets.
        computers.forEach((computer, attached) -> reconcile(computer, attached, next));
    }

    /**
     * First detaches wrappers whose name is gone or now maps to a different Target instance, then
     * attaches wrappers for names this computer lacks.
     */
    private void reconcile(IComputerAccess computer, Map<String, RemoteAccess> attached, Map<String, Target> next) {
        // Iterates over a copy because entries are removed during the loop.
        for (var entry : List.copyOf(attached.entrySet())) {
            if (next.get(entry.getKey()) == entry.getValue().target) continue;
            attached.remove(entry.getKey());
            entry.getValue().close();
            computer.queueEvent("peripheral_detach", entry.getKey());
        }
        next.forEach((name, target) -> {
            if (attached.containsKey(name)) return;
            var access = new RemoteAccess(computer, name, target);
            // The wrapper is registered before the peripheral's attach runs; if attach throws, it
            // is removed and closed again, and the exception reaches the caller of attach() or
            // refresh().
            attached.put(name, access);
            try {
                target.peripheral().attach(access);
            } catch (RuntimeException ex) {
                attached.remove(name);
                access.close();
                throw ex;
            }
            // The event is queued only after the peripheral accepted the attachment.
            computer.queueEvent("peripheral", name);
        });
    }

    /**
     * Maps ids and surviving aliases to full names.
     */
    public Map<String, String> getPeripherals() {
        return names;
    }

    /**
     * Accepts an id, an alias or a full name and returns the full name, throwing a LuaException
     * when none match.
     */
    public String peripheral(String id) throws LuaException {
        var name = getPeripherals().get(id);
        if (name == null && targets.containsKey(id)) name = id;
        if (name == null) throw new LuaException("unknown or unavailable peripheral '" + id + "'");
        return name;
    }

    public List<String> getNamesRemote() {
        return List.copyOf(targets.keySet());
    }

    /**
     * Lists each target with the aliases that survived the last refresh, found by scanning the
     * alias map.
     */
    public List<ScriptPeripheral> catalog() {
        return targets.entrySet().stream().map(entry -> new ScriptPeripheral(
            entry.getKey(),
            entry.getValue().peripheral().getType(),
            aliases.entrySet().stream().filter(alias -> alias.getValue().equals(entry.getKey())).map(Map.Entry::getKey).toList(),
            List.copyOf(entry.getValue().methods().keySet()),
            List.copyOf(entry.getValue().references())
        )).toList();
    }

    /**
     * Only aliases are resolved; a full name passes through unchanged, and an id is not looked up.
     */
    private String resolveName(String name) {return aliases.getOrDefault(name, name);}

    public boolean isPresentRemote(String name) {return targets.containsKey(resolveName(name));}

    /**
     * Returns null for an unknown name; otherwise the primary type comes first and duplicate
     * additional types are removed.
     */
    public Object[] getTypeRemote(String name) {
        var target = targets.get(resolveName(name));
        if (target == null) return null;
        var types = new LinkedHashSet<String>();
        types.add(target.peripheral().getType());
        types.addAll(target.peripheral().getAdditionalTypes());
        return types.toArray();
    }

    /**
     * Null when the name is unknown, otherwise whether the type is among the target's types.
     */
    public Boolean hasTypeRemote(String name, String type) {
        var types = getTypeRemote(name);
        return types == null ? null : List.of(types).contains(type);
    }

    public List<String> getMethodsRemote(String name) {
        var target = targets.get(resolveName(name));
        return target == null ? null : target.methods().keySet().stream().sorted().toList();
    }

    /**
     * Argument 0 is a name or alias and argument 1 is a method name. The lookup uses the caller's
     * own wrappers, so only targets attached to this computer can be called.
     */
    public MethodResult callRemote(IComputerAccess computer, ILuaContext ctx, IArguments args) throws LuaException {
        var name = args.getString(0);
        var method = args.getString(1);
        var attached = computers.get(computer);
        var access = attached == null ? null : attached.get(resolveName(name));
        if (access == null) throw new LuaException("peripheral '" + name + "' is no longer available");
        access.checkAttached();
        var fn = access.target.methods().get(method);
        if (fn == null) throw new LuaException("No such method '" + method + "'");
        args = args.escapes();
        // A main-thread task checks attachment when it runs, so work queued before a detach fails
        // with NotAttachedException.
        ILuaContext guarded = task -> ctx.issueMainThreadTask(() -> {
            access.checkAttached();
            return task.execute();
        });
        return fn.call(access.target.peripheral(), access, guarded, args.drop(2));
    }

    /**
     * Method handlers themselves are not compared, only their names, so a match keeps the previous
     * Target along with its handlers.
     */
    private static boolean sameTarget(Target prev, Target next) {
        return prev.key().equals(next.key()) &&
            prev.peripheral().equals(next.peripheral()) &&
            prev.peripheral().getAdditionalTypes().equals(next.peripheral().getAdditionalTypes()) &&
            prev.aliases().equals(next.aliases()) &&
            prev.references().equals(next.references()) &&
            prev.methods().keySet().equals(next.methods().keySet());
    }

    /**
     * Per-computer, per-target view of the computer handed to the peripheral. It forwards calls,
     * records the mounts it made, and rejects every call once it is closed.
     */
    private final class RemoteAccess implements IComputerAccess {
        private final IComputerAccess computer;
        private final String name;
        private final ComputerCraftPeripheralHub.Target target;
        private final Set<String> mounts = new LinkedHashSet<>();
        private volatile boolean active = true;
        /**
         * Set before the peripheral's detach runs, so a nested close() returns at once; it is
         * never reset.
         */
        private boolean closing;

        private RemoteAccess(IComputerAccess computer, String name, ComputerCraftPeripheralHub.Target target) {
            this.computer = computer;
            this.name = name;
            this.target = target;
        }

        private void checkAttached() {
            if (!active) throw new NotAttachedException();
        }

        /**
         * The peripheral's detach runs while the wrapper is still active; the finally block
         * deactivates it and removes its mounts even if detach throws.
         */
        private synchronized void close() {
            if (!active || closing) return;
            closing = true;
            try {
                target.peripheral().detach(this);
            } finally {
                active = false;
                for (var mount : mounts) computer.unmount(mount);
                mounts.clear();
            }
        }

        @Override public synchronized String mount(String path, Mount mount, String drive) {
            checkAttached();
            var mounted = computer.mount(path, mount, drive);
            // Only successful mounts are recorded, so close() can undo exactly these.
            if (mounted != null) mounts.add(mounted);
            return mounted;
        }

        /**
         * The drive label defaults to this target's full name.
         */
        @Override public String mount(String path, Mount mount) {return mount(path, mount, name);}

        @Override public synchronized String mountWritable(String path, WritableMount mount, String drive) {
            checkAttached();
            var mounted = computer.mountWritable(path, mount, drive);
            if (mounted != null) mounts.add(mounted);
            return mounted;
        }

        @Override public String mountWritable(String path, WritableMount mount) {return mountWritable(path, mount, name);}

        @Override public synchronized void unmount(String path) {
            checkAttached();
            // Paths this wrapper did not mount are ignored.
            if (mounts.remove(path)) computer.unmount(path);
        }

        @Override public int getID() {
            checkAttached();
            return computer.getID();
        }

        @Override public void queueEvent(String event, Object... args) {
            checkAttached();
            computer.queueEvent(event, args);
        }

        @Override public String getAttachmentName() {
            checkAttached();
            return name;
        }

        @Override public Map<String, IPeripheral> getAvailablePeripherals() {
            checkAttached();
            var available = new LinkedHashMap<>(computer.getAvailablePeripherals());
            // Hub targets are added over the computer's own peripherals and replace any entries
            // with the same name.
            targets.forEach((targetName, entry) -> available.put(targetName, entry.peripheral()));
            return Map.copyOf(available);
        }

        @Override public IPeripheral getAvailablePeripheral(String name) {
            checkAttached();
            var entry = targets.get(resolveName(name));
            // Aliases resolve to hub targets; other names fall back to the computer using the name
            // as given.
            return entry == null ? computer.getAvailablePeripheral(name) : entry.peripheral();
        }

        @Override public WorkMonitor getMainThreadMonitor() {
            checkAttached();
            return computer.getMainThreadMonitor();
        }
    }
}
