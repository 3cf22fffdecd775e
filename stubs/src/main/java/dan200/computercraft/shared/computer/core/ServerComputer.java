// Stand-in for CC: Tweaked: a computer running on the server (its terminal and its metrics component), written from this project's calls; not the real API.
package dan200.computercraft.shared.computer.core;

public class ServerComputer {
    /** The component a computer's metrics observer is found under. */
    public static final dan200.computercraft.api.component.ComputerComponent<dan200.computercraft.core.metrics.MetricsObserver> METRICS =
            dan200.computercraft.api.component.ComputerComponent.create("computercraft", "metrics");
    private dan200.computercraft.shared.computer.terminal.TerminalState terminalState;

    /** What the terminal shows, or null before it drew anything. */
    public dan200.computercraft.shared.computer.terminal.TerminalState getTerminalState() {
        return terminalState;
    }
}
