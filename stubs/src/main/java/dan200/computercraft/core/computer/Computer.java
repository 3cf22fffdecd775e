// Stand-in for CC: Tweaked: a computer (here only its API environment, which holds its file system), written from this project's calls; not the real API.
package dan200.computercraft.core.computer;

public class Computer {
    private final dan200.computercraft.core.apis.IAPIEnvironment apiEnvironment;

    private final Environment environment = new Environment(this);
    private final ComputerEnvironment computerEnvironment;
    private final dan200.computercraft.core.terminal.Terminal terminal;
    private final int id;
    private final java.util.List<dan200.computercraft.api.lua.ILuaAPI> apis = new java.util.ArrayList<>();
    private final java.util.List<dan200.computercraft.core.computer.ApiLifecycle> lifecycles = new java.util.ArrayList<>();
    private final java.util.Deque<Object[]> events = new java.util.ArrayDeque<>();
    private String label;
    private boolean on;

    protected Computer(dan200.computercraft.core.apis.IAPIEnvironment apiEnvironment) {
        this.apiEnvironment = apiEnvironment;
        this.computerEnvironment = null;
        this.terminal = null;
        this.id = 0;
    }

    /**
     * A computer of the context. The stand-in runs no Lua: turning on mounts the root mount and
     * starts the APIs, ticking updates them, and queued events are only kept.
     */
    public Computer(dan200.computercraft.core.ComputerContext context, ComputerEnvironment environment,
            dan200.computercraft.core.terminal.Terminal terminal, int id) {
        this.apiEnvironment = this.environment;
        this.computerEnvironment = environment;
        this.terminal = terminal;
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public dan200.computercraft.core.terminal.Terminal getTerminal() {
        return terminal;
    }

    /** The computer's own environment (its peripherals by side). */
    public Environment getEnvironment() {
        return environment;
    }

    dan200.computercraft.core.metrics.MetricsObserver metrics() {
        return computerEnvironment == null ? dan200.computercraft.core.metrics.MetricsObserver.discard() : computerEnvironment.getMetrics();
    }

    public void addApi(dan200.computercraft.api.lua.ILuaAPI api) {
        addApi(api, null);
    }

    /** Adds an API whose lifecycle hooks go to the given object (the API's own when null). */
    public void addApi(dan200.computercraft.api.lua.ILuaAPI api, dan200.computercraft.core.computer.ApiLifecycle lifecycle) {
        apis.add(api);
        lifecycles.add(lifecycle);
    }

    public boolean isOn() {
        return on;
    }

    /** Mounts the root mount and starts every API. */
    public void turnOn() {
        if (on) return;
        on = true;
        if (computerEnvironment != null) {
            environment.setFileSystem(new dan200.computercraft.core.filesystem.FileSystem("hdd", computerEnvironment.createRootMount()));
        }
        for (int i = 0; i < apis.size(); i++) {
            apis.get(i).startup();
            if (lifecycles.get(i) != null) lifecycles.get(i).startup();
        }
    }

    public void tick() {
        if (!on) return;
        for (int i = 0; i < apis.size(); i++) {
            apis.get(i).update();
            if (lifecycles.get(i) != null) lifecycles.get(i).update();
        }
    }

    /** Keeps the event for the (absent) Lua runtime; the newest 256 are kept. */
    public synchronized void queueEvent(String event, Object[] arguments) {
        if (!on) return;
        Object[] entry = new Object[(arguments == null ? 0 : arguments.length) + 1];
        entry[0] = event;
        if (arguments != null) System.arraycopy(arguments, 0, entry, 1, arguments.length);
        events.add(entry);
        while (events.size() > 256) events.removeFirst();
    }

    /** Shuts every API down and turns the computer off. */
    public void unload() {
        if (!on) return;
        on = false;
        for (int i = 0; i < apis.size(); i++) {
            apis.get(i).shutdown();
            if (lifecycles.get(i) != null) lifecycles.get(i).shutdown();
        }
        environment.setFileSystem(null);
    }

    public dan200.computercraft.core.apis.IAPIEnvironment getAPIEnvironment() {
        return apiEnvironment;
    }
}
