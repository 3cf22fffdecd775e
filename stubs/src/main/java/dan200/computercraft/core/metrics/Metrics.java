// Stand-in for CC: Tweaked: the built-in computer metrics, written from this project's calls; not the real API.
package dan200.computercraft.core.metrics;

public final class Metrics {
    public static final Metric.Event COMPUTER_TASKS = new Metric.Event("computer_tasks");
    public static final Metric.Event SERVER_TASKS = new Metric.Event("server_tasks");
    public static final Metric.Counter TURN_ON = new Metric.Counter("turn_on");

    private Metrics() {
    }
}
