// Stand-in for CC: Tweaked: receives a computer's metrics, written from this project's calls; not the real API.
package dan200.computercraft.core.metrics;

public interface MetricsObserver {
    void observe(Metric.Counter counter);

    void observe(Metric.Event event, long value);

    /** An observer that ignores everything. */
    static MetricsObserver discard() {
        return new MetricsObserver() {
            @Override
            public void observe(Metric.Counter counter) {
            }

            @Override
            public void observe(Metric.Event event, long value) {
            }
        };
    }
}
