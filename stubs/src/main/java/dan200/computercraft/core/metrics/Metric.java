// Stand-in for CC: Tweaked: a kind of computer metric (a counter or a timed event), written from this project's calls; not the real API.
package dan200.computercraft.core.metrics;

public abstract class Metric {
    private final String name;

    protected Metric(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public static final class Counter extends Metric {
        public Counter(String name) {
            super(name);
        }
    }

    public static final class Event extends Metric {
        public Event(String name) {
            super(name);
        }
    }
}
