/*
 * Keeps a family of virtual peripherals, read from a supplier on each refresh, attached to
 * ComputerCraft computers under stable names of the form namespace/type_n. refresh rebuilds the
 * name maps, keeps the old Target object when an entry is unchanged, then closes every attachment
 * whose target changed or vanished and queues peripheral_detach for it. It then attaches new
 * entries and queues a peripheral event for each. The query methods refresh before they read, and
 * callRemote resolves an attachment on the main thread before running a method, carrying on across
 * yields.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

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

/** Shared ComputerCraft refresher/router for a family of virtual peripherals. */
public final class ComputerCraftPeripheralHub {
    /**
     * key tells apart targets of the same peripheral type; methods is copied into an unmodifiable
     * map, so later changes to the caller's map do not reach the hub.
     */
    public record Target(String key, IPeripheral peripheral, Map<String, Method> methods) {
        public Target {
            if (key == null || key.isBlank())
                throw new IllegalArgumentException("A target key is required");

            peripheral = Objects.requireNonNull(peripheral, "peripheral");
            methods = Map.copyOf(methods);
        }
    }

    /**
     * Receives the hub's RemoteAccess as its computer, and a context whose main-thread tasks first
     * check that the access is still active.
     */
    @FunctionalInterface
    public interface Method {
        MethodResult call(IPeripheral peripheral, IComputerAccess computer, ILuaContext context, IArguments args)
                throws LuaException;
    }

    /**
     * Work that runs once a possibly yielding MethodResult has finished; see after.
     */
    @FunctionalInterface
    private interface Continuation {
        MethodResult run() throws LuaException;
    }

    private final String namespace;
    private final Supplier<? extends Collection<Target>> source;
    /**
     * ids maps type/key to its assigned id and is never cleared, so a target that disappears and
     * comes back gets its old id; nextIds counts ids per type. Only refresh touches them, under
     * the lock.
     */
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, Integer> nextIds = new HashMap<>();
    /**
     * For each attached computer, its live RemoteAccess objects keyed by full name.
     */
    private final Map<IComputerAccess, Map<String, RemoteAccess>> computers = new ConcurrentHashMap<>();

    /**
     * Replaced whole with unmodifiable maps, so readers outside the lock always see one complete
     * snapshot.
     */
    private volatile Map<String, Target> targets = Map.of();
    private volatile Map<String, String> names = Map.of();

    public ComputerCraftPeripheralHub(String namespace, Supplier<? extends Collection<Target>> source) {
        if (namespace == null || namespace.isBlank())
            throw new IllegalArgumentException("A hub namespace is required");

        this.namespace = namespace;
        this.source = Objects.requireNonNull(source, "source");
    }

    /**
     * A newly attached computer sees no peripherals until the next refresh.
     */
    public synchronized void attach(IComputerAccess computer) {
        computers.putIfAbsent(computer, new ConcurrentHashMap<>());
    }

    /**
     * Closing each access detaches its peripheral and unmounts what it mounted; no detach events
     * are queued here.
     */
    public synchronized void detach(IComputerAccess computer) {
        Map<String, RemoteAccess> attached = computers.remove(computer);
        if (attached != null)
            attached.values().forEach(RemoteAccess::close);
    }

    public boolean hasComputers() {
        return !computers.isEmpty();
    }

    public synchronized void refresh() {
        Map<String, Target> next = new LinkedHashMap<>();
        Map<String, String> nextNames = new LinkedHashMap<>();

        for (Target target : source.get()) {
            // Targets with no methods are skipped and get no id.
            if (target.methods().isEmpty())
                continue;

            String type = target.peripheral().getType();
            String key = type + "/" + target.key();
            // Example: the first two new "drive" targets get drive_0 and drive_1, because merge
            // returns the updated count and one is subtracted.
            String id = ids.computeIfAbsent(key, ignored -> type + "_" + (nextIds.merge(type, 1, Integer::sum) - 1));
            String name = namespace + "/" + id;
            // Keeping the old object for an unchanged target lets the identity check below keep
            // the existing attachment instead of reattaching it.
            Target prev = targets.get(name);
            if (prev != null && sameTarget(prev, target))
                target = prev;

            // If two targets share a type and key, the first one listed wins.
            next.putIfAbsent(name, target);
            nextNames.putIfAbsent(id, name);
        }

        targets = Collections.unmodifiableMap(next);
        names = Collections.unmodifiableMap(nextNames);

        computers.forEach((computer, attached) -> {
            for (Map.Entry<String, RemoteAccess> entry : List.copyOf(attached.entrySet())) {
                // This compares identity, so an access survives only if its exact Target object is
                // still mapped under its name.
                if (next.get(entry.getKey()) == entry.getValue().target)
                    continue;

                attached.remove(entry.getKey());
                entry.getValue().close();
                computer.queueEvent("peripheral_detach", entry.getKey());
            }

            next.forEach((attachName, attachTarget) -> {
                if (attached.containsKey(attachName))
                    return;

                RemoteAccess access = new RemoteAccess(computer, attachName, attachTarget);
                attached.put(attachName, access);

                // If attach throws, the half-registered access is removed and closed, and the
                // exception leaves refresh; attachments still pending are left for a later
                // refresh.
                try {
                    attachTarget.peripheral().attach(access);
                } catch (RuntimeException err) {
                    attached.remove(attachName);
                    access.close();
                    throw err;
                }

                computer.queueEvent("peripheral", attachName);
            });
        });
    }

    /**
     * Maps short id to full name, e.g. "drive_0" to "namespace/drive_0".
     */
    public Map<String, String> getPeripherals() {
        refresh();
        return names;
    }

    /**
     * Raises a Lua error when the id is not in the refreshed list.
     */
    public String peripheral(String id) throws LuaException {
        String name = getPeripherals().get(id);
        if (name == null)
            throw new LuaException("unknown or unavailable peripheral '" + id + "'");

        return name;
    }

    public List<String> getNamesRemote() {
        refresh();
        return List.copyOf(targets.keySet());
    }

    public boolean isPresentRemote(String name) {
        refresh();
        return targets.containsKey(name);
    }

    /**
     * Returns null for an unknown name; otherwise the primary type comes first, then the
     * additional types, with duplicates removed by the set.
     */
    public Object[] getTypeRemote(String name) {
        refresh();
        Target target = targets.get(name);
        if (target == null)
            return null;

        Set<String> types = new LinkedHashSet<>();
        types.add(target.peripheral().getType());
        types.addAll(target.peripheral().getAdditionalTypes());
        return types.toArray();
    }

    /**
     * An unknown name passes null through, so callers must allow a null result.
     */
    public Boolean hasTypeRemote(String name, String type) {
        Object[] types = getTypeRemote(name);
        return types == null ? null : List.of(types).contains(type);
    }

    /**
     * Method names are sorted so the order stays the same between calls.
     */
    public List<String> getMethodsRemote(String name) {
        refresh();
        Target target = targets.get(name);
        return target == null ? null : target.methods().keySet().stream().sorted().toList();
    }

    /**
     * Expects the arguments (name, method, ...). The lookup runs as a main-thread task so refresh
     * and the attachment map are read there, and the method runs after that task completes.
     */
    public MethodResult callRemote(IComputerAccess computer, ILuaContext ctx, IArguments args) throws LuaException {
        String name = args.getString(0);
        String method = args.getString(1);
        // escapes keeps the arguments usable after this call returns, since the method may only
        // run after the main-thread task yields.
        IArguments escaped = args.escapes();

        // A one-element array lets the task's lambda pass the found access to the continuation.
        RemoteAccess[] resolved = new RemoteAccess[1];
        MethodResult lookup = ctx.executeMainThreadTask(() -> {
            refresh();
            Map<String, RemoteAccess> attached = computers.get(computer);
            RemoteAccess access = attached == null ? null : attached.get(name);
            if (access == null)
                throw new LuaException("peripheral '" + name + "' is no longer available");

            resolved[0] = access;
            return null;
        });

        return after(lookup, () -> {
            RemoteAccess access = resolved[0];
            // A refresh can close the access between the lookup and this point.
            access.checkAttached();

            Method fn = access.target.methods().get(method);
            if (fn == null)
                throw new LuaException("No such method '" + method + "'");

            // Main-thread tasks issued by the method run refresh first and fail with a Lua error
            // if the access was closed in the meantime.
            ILuaContext guarded = task -> ctx.issueMainThreadTask(() -> {
                refresh();
                if (!access.active)
                    throw new LuaException("peripheral '" + name + "' is no longer available");

                return task.execute();
            });

            // The method receives the RemoteAccess as its computer, and only the arguments after
            // name and method.
            return fn.call(access.target.peripheral(), access, guarded, escaped.drop(2));
        });
    }

    /**
     * Method implementations are not compared, only their names, so a target whose functions
     * change but keep their names counts as the same.
     */
    private static boolean sameTarget(Target prev, Target next) {
        return prev.key().equals(next.key())
                && prev.peripheral().equals(next.peripheral())
                && prev.peripheral().getAdditionalTypes().equals(next.peripheral().getAdditionalTypes())
                && prev.methods().keySet().equals(next.methods().keySet());
    }

    /**
     * The final result of res is dropped; only the continuation's result is returned.
     */
    private static MethodResult after(MethodResult res, Continuation next) throws LuaException {
        if (res.getCallback() == null)
            return next.run();

        // Re-yields the same values and resumes res on each event, recursing until it gives a
        // result without a callback, then runs next.
        return MethodResult.yield(res.getResult(), event -> after(res.getCallback().resume(event), next));
    }

    private final class RemoteAccess implements IComputerAccess {
        private final IComputerAccess computer;
        private final String name;
        private final Target target;
        /**
         * Mount names created through this access, so that close can release them.
         */
        private final Set<String> mounts = new LinkedHashSet<>();

        /**
         * Volatile so a close made under one thread is seen by checkAttached and the guarded
         * context on others.
         */
        private volatile boolean active = true;

        private RemoteAccess(IComputerAccess computer, String name, Target target) {
            this.computer = computer;
            this.name = name;
            this.target = target;
        }

        private void checkAttached() {
            if (!active)
                throw new NotAttachedException();
        }

        /**
         * Later calls return at once; active is cleared before detach, so calls made during detach
         * are refused.
         */
        private synchronized void close() {
            if (!active)
                return;

            active = false;

            // The finally block releases the mounts even if the peripheral's detach throws.
            try {
                target.peripheral().detach(this);
            } finally {
                for (String mount : mounts) {
                    computer.unmount(mount);
                }

                mounts.clear();
            }
        }

        @Override
        public synchronized String mount(String path, Mount mount, String drive) {
            checkAttached();
            String mounted = computer.mount(path, mount, drive);
            if (mounted != null)
                mounts.add(mounted);

            return mounted;
        }

        /**
         * The attachment name is used as the drive label.
         */
        @Override
        public String mount(String path, Mount mount) {
            return mount(path, mount, name);
        }

        @Override
        public synchronized String mountWritable(String path, WritableMount mount, String drive) {
            checkAttached();
            String mounted = computer.mountWritable(path, mount, drive);
            if (mounted != null)
                mounts.add(mounted);

            return mounted;
        }

        @Override
        public String mountWritable(String path, WritableMount mount) {
            return mountWritable(path, mount, name);
        }

        /**
         * Only paths mounted through this access are unmounted; any other path is ignored.
         */
        @Override
        public synchronized void unmount(String path) {
            checkAttached();
            if (mounts.remove(path))
                computer.unmount(path);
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

        /**
         * The hub's targets are laid over the computer's own peripherals and win when a name is
         * shared.
         */
        @Override
        public Map<String, IPeripheral> getAvailablePeripherals() {
            checkAttached();

            Map<String, IPeripheral> available = new LinkedHashMap<>(computer.getAvailablePeripherals());
            targets.forEach((targetName, entry) -> available.put(targetName, entry.peripheral()));
            return Map.copyOf(available);
        }

        /**
         * A hub target is preferred; other names fall through to the computer.
         */
        @Override
        public IPeripheral getAvailablePeripheral(String name) {
            checkAttached();
            Target entry = targets.get(name);
            return entry == null ? computer.getAvailablePeripheral(name) : entry.peripheral();
        }

        @Override
        public WorkMonitor getMainThreadMonitor() {
            checkAttached();
            return computer.getMainThreadMonitor();
        }
    }
}
