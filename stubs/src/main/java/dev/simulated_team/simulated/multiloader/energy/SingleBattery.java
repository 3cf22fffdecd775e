// Stand-in for Simulated: a block's one-buffer battery, written from this project's calls; not the real API.
package dev.simulated_team.simulated.multiloader.energy;

public class SingleBattery {
    public final int maxEnergy;
    private final int throughput;
    private int energy;

    public SingleBattery(int maxEnergy, int throughput) {
        this.maxEnergy = maxEnergy;
        this.throughput = throughput;
    }

    /** Most energy moved in or out per call. */
    public int getThroughput() {
        return throughput;
    }
}
