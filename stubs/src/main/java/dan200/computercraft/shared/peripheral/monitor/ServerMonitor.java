// Stand-in for CC: Tweaked: a monitor's server-side terminal, written from this project's calls; not the real API.
package dan200.computercraft.shared.peripheral.monitor;

public class ServerMonitor {
    private final dan200.computercraft.shared.computer.terminal.NetworkedTerminal terminal;

    public ServerMonitor(int width, int height, boolean colour) {
        this.terminal = new dan200.computercraft.shared.computer.terminal.NetworkedTerminal(width, height, colour);
    }

    public dan200.computercraft.shared.computer.terminal.NetworkedTerminal getTerminal() {
        return terminal;
    }
}
