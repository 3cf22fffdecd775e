/*
 * Gathers peripherals from a supplier into one shared snapshot and forwards each of them to every
 * attached ComputerCraft computer. refresh rebuilds that snapshot. Each target gets a stable id of
 * the form type_n, a full name of the form namespace/id, and any unambiguous aliases. After the
 * new maps are published, reconcile brings each computer's per-target RemoteAccess in line with
 * them, queuing peripheral and peripheral_detach events. attach, detach, refresh and devices run
 * under the hub lock. The lookups and callRemote run without the lock and read the volatile maps,
 * which are replaced whole and never mutated.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptDevice;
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
import java.util.stream.Collectors;

/**
 * Computer-scoped forwarding hub. One shared snapshot of targets is published under the hub
 * namespace, while every attached ComputerCraft computer receives its own forwarding access per target.
 *
 * <p>{@link #refresh(long)} rebuilds the snapshot at most once every 10 ticks.
 */
public final class ComputerCraftPeripheralHub {
    /**
     * Prefix for every full target name, so with namespace "hub" the id "monitor_0" becomes
     * "hub/monitor_0".
     */
    private final String namespace;
    /**
     * Asked for the current targets on every unthrottled refresh.
     */
    private final Supplier<? extends Collection<Target>> source;

    @FunctionalInterface
    public interface Method {
        /**
         * The hub passes the RemoteAccess as computer and a context whose main-thread tasks
         * recheck attachment.
         */
        MethodResult call(IPeripheral target, IComputerAccess computer, ILuaContext context, IArguments args)
                throws LuaException;
    }

    /**
     * @param methods methods callable through the hub, copied immediately
     * @param aliases extra labels, used only when they are unique and not a side name
     * @param references reference markers reported in the catalog and device list
     */
    public record Target(String key, IPeripheral peripheral, Map<String, Method> methods, Set<String> aliases,
            Set<String> references) {
        public Target(String key, IPeripheral peripheral, Map<String, Method> methods) {
            this(key, peripheral, methods, Set.of(), Set.of());
        }

        /**
         * Defensive copies make the record immutable, so Target equality stays fixed once the
         * record is built.
         */
        public Target {
            if (key == null || key.isBlank()) throw new IllegalArgumentException("A target key is required");
            Objects.requireNonNull(peripheral, "peripheral");
            methods = Map.copyOf(methods);
            aliases = Set.copyOf(aliases);
            references = Set.copyOf(references);
        }
    }

    /**
     * Maps "type/key" to its assigned id; entries are never removed, so a target that disappears
     * and comes back keeps the same id.
     */
    private final Map<String, String> ids = new HashMap<>();
    /**
     * Per-type counter for ids; the first monitor gets monitor_0 and the second monitor_1,
     * regardless of namespace.
     */
    private final Map<String, Integer> nextIds = new HashMap<>();
    /**
     * For each computer, the accesses it holds keyed by full name; concurrent maps let callRemote
     * read them without the hub lock.
     */
    private final Map<IComputerAccess, Map<String, RemoteAccess>> computers = new ConcurrentHashMap<>();
    private volatile Map<String, Target> targets = Map.of();
    /**
     * Ids and surviving aliases mapped to full names; resolveName and peripheral look up names
     * here.
     */
    private volatile Map<String, String> names = Map.of();
    private volatile Map<String, String> aliases = Map.of();
    /**
     * Cached result of devices, cleared by refresh whenever something visible changed.
     */
    private List<ScriptDevice> deviceSnapshot;
    /**
     * Long.MIN_VALUE means no throttled refresh has run yet.
     */
    private long refreshTick = Long.MIN_VALUE;

    public ComputerCraftPeripheralHub(String namespace, Supplier<? extends Collection<Target>> source) {
        if (namespace == null || namespace.isBlank()) throw new IllegalArgumentException("A hub namespace is required");
        this.namespace = namespace;
        this.source = Objects.requireNonNull(source, "source");
    }

    public synchronized void attach(IComputerAccess computer) {
        // A computer attached twice keeps its existing map, so reconcile only adds whatever is
        // missing.
        var attached = computers.computeIfAbsent(computer, ignored -> new ConcurrentHashMap<>());
        reconcile(computer, attached, targets);
    }

    public synchronized void detach(IComputerAccess computer) {
        var attached = computers.remove(computer);
        // Closing each access detaches it from its peripheral and unmounts its mounts; no detach
        // events are queued for a computer that is leaving.
        if (attached != null) attached.values().forEach(RemoteAccess::close);
    }

    public boolean hasComputers() {
        return !computers.isEmpty();
    }

    public synchronized void refresh(long tick) {
        // A refresh at tick 105 after one at 100 is skipped, while ticks 110 and later run; a tick
        // earlier than the last one also runs.
        if (refreshTick != Long.MIN_VALUE && tick >= refreshTick && tick - refreshTick < 10) return;
        refresh();
        refreshTick = tick;
    }

    public synchronized void refresh() {
        var next = new LinkedHashMap<String, Target>();
        var nextNames = new LinkedHashMap<String, String>();
        var nextAliases = new LinkedHashMap<String, String>();
        var ambiguous = new LinkedHashSet<String>();
        for (Target target : source.get()) {
            // Targets without callable methods are never published or given an id.
            if (target.methods().isEmpty()) continue;
            String type = target.peripheral().getType();
            String key = type + "/" + target.key();
            // merge returns the new count, so subtracting one gives a zero-based suffix; the id is
            // created only the first time this type and key pair is seen.
            String id = ids.computeIfAbsent(key, ignored -> type + "_" + (nextIds.merge(type, 1, Integer::sum) - 1));
            String name = namespace + "/" + id;
            Target prev = targets.get(name);
            // Reusing the old instance keeps its identity, which reconcile compares with ==, so an
            // unchanged target is not detached and reattached.
            if (prev != null && sameTarget(prev, target)) target = prev;
            // When the supplier repeats a key, the first target wins.
            next.putIfAbsent(name, target);
            nextNames.putIfAbsent(id, name);
            for (var alias : target.aliases()) {
                // Blank labels and side names are never used as aliases.
                if (alias.isBlank() || Set.of("top", "bottom", "left", "right", "front", "back").contains(alias)) {
                    continue;
                }
                String prevName = nextAliases.putIfAbsent(alias, name);
                // An alias claimed by two different targets is dropped for both of them.
                if (prevName != null && !prevName.equals(name)) ambiguous.add(alias);
            }
        }
        // An alias is also dropped when it equals a full target name, or equals an id that already
        // names a different target.
        nextAliases.entrySet().removeIf(entry -> ambiguous.contains(entry.getKey())
                || next.containsKey(entry.getKey())
                || nextNames.containsKey(entry.getKey()) && !nextNames.get(entry.getKey()).equals(entry.getValue()));
        // Aliases join the name table only where no id already uses the same label.
        nextAliases.forEach(nextNames::putIfAbsent);
        if (!targets.equals(next) || !names.equals(nextNames) || !aliases.equals(nextAliases)) {
            deviceSnapshot = null;
        }
        // Drop the cached device list if any device vanished or its types changed.
        if (deviceSnapshot != null) {
            for (ScriptDevice device : deviceSnapshot) {
                // Types are read live, because a reused Target can compare equal while its
                // peripheral now reports different types.
                Target target = next.get(device.name());
                if (target == null || !device.type().equals(target.peripheral().getType())
                        || !device.types().equals(target.peripheral().getAdditionalTypes())) {
                    deviceSnapshot = null;
                    break;
                }
            }
        }
        // The maps are published before reconcile runs, so accesses resolving names during attach
        // see the new snapshot.
        targets = Collections.unmodifiableMap(next);
        names = Collections.unmodifiableMap(nextNames);
        aliases = Collections.unmodifiableMap(nextAliases);
        computers.forEach((computer, attached) -> reconcile(computer, attached, next));
    }

    /** Detaches removed or replaced targets from a computer, then attaches the new ones. */
    private void reconcile(IComputerAccess computer, Map<String, RemoteAccess> attached, Map<String, Target> next) {
        // Iterates over a copy because entries are removed inside the loop.
        for (var entry : List.copyOf(attached.entrySet())) {
            // An access stays only when the snapshot holds the very same Target instance under its
            // name.
            if (next.get(entry.getKey()) == entry.getValue().target) continue;
            attached.remove(entry.getKey());
            entry.getValue().close();
            computer.queueEvent("peripheral_detach", entry.getKey());
        }
        next.forEach((name, target) -> {
            if (attached.containsKey(name)) return;
            RemoteAccess access = new RemoteAccess(computer, name, target);
            // The access is registered before attach; if attach throws, it is removed and closed,
            // which calls detach, and the exception propagates, leaving later targets unattached
            // for this computer until the next reconcile.
            attached.put(name, access);
            try {
                target.peripheral().attach(access);
            } catch (RuntimeException ex) {
                attached.remove(name);
                access.close();
                throw ex;
            }
            computer.queueEvent("peripheral", name);
        });
    }

    public Map<String, String> getPeripherals() {
        return names;
    }

    /** Resolves the disambiguated host label without performing a peripheral method. */
    public String peripheral(String id) throws LuaException {
        // Ids and aliases are tried first, then the input is accepted as a full target name.
        var name = getPeripherals().get(id);
        if (name == null && targets.containsKey(id)) name = id;
        if (name == null) throw new LuaException("unknown or unavailable peripheral '" + id + "'");
        return name;
    }

    public List<String> getNamesRemote() {
        // Full names in snapshot order, which follows the supplier's order.
        return List.copyOf(targets.keySet());
    }

    public List<ScriptPeripheral> catalog() {
        return targets.entrySet().stream()
                .map(entry -> new ScriptPeripheral(
                        entry.getKey(),
                        entry.getValue().peripheral().getType(),
                        aliases.entrySet().stream().filter(alias -> alias.getValue().equals(entry.getKey()))
                                .map(Map.Entry::getKey).toList(),
                        List.copyOf(entry.getValue().methods().keySet()),
                        List.copyOf(entry.getValue().references())))
                .toList();
    }

    /** Returns the cached device list, rebuilding it when a refresh has invalidated it. */
    public synchronized List<ScriptDevice> devices() {
        if (deviceSnapshot != null) return deviceSnapshot;
        deviceSnapshot = targets.entrySet().stream()
                        .map(entry -> new ScriptDevice(
                                entry.getKey(),
                                entry.getValue().peripheral().getType(),
                                entry.getValue().peripheral().getAdditionalTypes(),
                                names.entrySet().stream()
                                        .filter(alias -> alias.getValue().equals(entry.getKey()))
                                        .map(Map.Entry::getKey)
                                        .collect(Collectors.toSet()),
                                entry.getValue().references(),
                                entry.getValue().methods().keySet()))
                        .toList();
        return deviceSnapshot;
    }

    private String resolveName(String name) {
        // Unknown labels pass through unchanged, so full names resolve to themselves.
        return names.getOrDefault(name, name);
    }

    public boolean isPresentRemote(String name) {
        return targets.containsKey(resolveName(name));
    }

    public Object[] getTypeRemote(String name) {
        var target = targets.get(resolveName(name));
        if (target == null) return null;
        // The ordered set keeps the primary type first and drops an additional type that repeats
        // it.
        var types = new LinkedHashSet<String>();
        types.add(target.peripheral().getType());
        types.addAll(target.peripheral().getAdditionalTypes());
        return types.toArray();
    }

    public Boolean hasTypeRemote(String name, String type) {
        Object[] types = getTypeRemote(name);
        return types == null ? null : List.of(types).contains(type);
    }

    public List<String> getMethodsRemote(String name) {
        var target = targets.get(resolveName(name));
        // Null when the name is unknown; otherwise the method names in sorted order.
        return target == null ? null : target.methods().keySet().stream().sorted().toList();
    }

    public MethodResult callRemote(IComputerAccess computer, ILuaContext ctx, IArguments args) throws LuaException {
        String name = args.getString(0);
        String method = args.getString(1);
        var attached = computers.get(computer);
        // Lookup goes through this computer's own accesses, so a target not yet reconciled for it
        // is reported as unavailable.
        RemoteAccess access = attached == null ? null : attached.get(resolveName(name));
        if (access == null) throw new LuaException("peripheral '" + name + "' is no longer available");
        access.checkAttached();
        Method fn = access.target.methods().get(method);
        if (fn == null) throw new LuaException("No such method '" + method + "'");
        args = args.escapes();
        // Main-thread tasks re-check that the access is still attached before running.
        ILuaContext guarded = task -> ctx.issueMainThreadTask(() -> {
            access.checkAttached();
            return task.execute();
        });
        // The first two arguments, name and method, are dropped, and the access stands in as the
        // computer, so the peripheral's own calls are checked and forwarded.
        return fn.call(access.target.peripheral(), access, guarded, args.drop(2));
    }

    /**
     * Methods are compared only by name, so a rebuilt methods map holding new Method objects with
     * the same names still counts as the same target.
     */
    private static boolean sameTarget(Target prev, Target next) {
        return prev.key().equals(next.key())
                && prev.peripheral().equals(next.peripheral())
                && prev.peripheral().getAdditionalTypes().equals(next.peripheral().getAdditionalTypes())
                && prev.aliases().equals(next.aliases())
                && prev.references().equals(next.references())
                && prev.methods().keySet().equals(next.methods().keySet());
    }

    /**
     * One computer's view of one target: it forwards to the real computer, refuses calls once
     * closed, and records its mounts so close can remove them.
     */
    private final class RemoteAccess implements IComputerAccess {
        private final IComputerAccess computer;
        private final String name;
        private final Target target;
        private final Set<String> mounts = new LinkedHashSet<>();
        private volatile boolean active = true;
        /**
         * Guards against a second close made from inside detach; active stays true while detach
         * runs, so the peripheral can still unmount and queue events there.
         */
        private boolean closing;

        private RemoteAccess(IComputerAccess computer, String name, Target target) {
            this.computer = computer;
            this.name = name;
            this.target = target;
        }

        private void checkAttached() {
            if (!active) throw new NotAttachedException();
        }

        private synchronized void close() {
            if (!active || closing) return;
            closing = true;
            try {
                target.peripheral().detach(this);
            } finally {
                active = false;
                // Anything the peripheral left mounted is unmounted on the real computer after
                // detach.
                for (var mount : mounts) computer.unmount(mount);
                mounts.clear();
            }
        }

        @Override
        public synchronized String mount(String path, Mount mount, String drive) {
            checkAttached();
            var mounted = computer.mount(path, mount, drive);
            // Only successful mounts are recorded, since a failed mount returns null.
            if (mounted != null) mounts.add(mounted);
            return mounted;
        }

        @Override
        public String mount(String path, Mount mount) {
            // The target's full name is used as the drive label.
            return mount(path, mount, name);
        }

        @Override
        public synchronized String mountWritable(String path, WritableMount mount, String drive) {
            checkAttached();
            var mounted = computer.mountWritable(path, mount, drive);
            if (mounted != null) mounts.add(mounted);
            return mounted;
        }

        @Override
        public String mountWritable(String path, WritableMount mount) {
            return mountWritable(path, mount, name);
        }

        @Override
        public synchronized void unmount(String path) {
            checkAttached();
            // Only paths this access mounted itself are forwarded, so one peripheral cannot
            // unmount another's paths.
            if (mounts.remove(path)) computer.unmount(path);
        }

        @Override
        public int getID() {
            checkAttached();
            return computer.getID();
        }

        @Override
        public void queueEvent(String event, Object... args) {
            checkAttached();
            computer.queueEvent(event, args);
        }

        @Override
        public String getAttachmentName() {
            checkAttached();
            return name;
        }

        @Override
        public Map<String, IPeripheral> getAvailablePeripherals() {
            checkAttached();
            var available = new LinkedHashMap<String, IPeripheral>(computer.getAvailablePeripherals());
            // Hub targets are added after the computer's own peripherals and override them when a
            // name is shared.
            targets.forEach((targetName, entry) -> available.put(targetName, entry.peripheral()));
            return Map.copyOf(available);
        }

        @Override
        public IPeripheral getAvailablePeripheral(String name) {
            checkAttached();
            var entry = targets.get(resolveName(name));
            // Ids and aliases resolve to hub targets first; anything else falls back to the
            // computer's own peripherals.
            return entry == null ? computer.getAvailablePeripheral(name) : entry.peripheral();
        }

        @Override
        public WorkMonitor getMainThreadMonitor() {
            checkAttached();
            return computer.getMainThreadMonitor();
        }
    }
}
