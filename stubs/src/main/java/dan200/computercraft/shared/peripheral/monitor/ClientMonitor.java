// Stand-in for CC: Tweaked: the client side of a monitor block, written from this project's calls; not the real API.
package dan200.computercraft.shared.peripheral.monitor;

public class ClientMonitor {
}
