// Stand-in for CC: Tweaked: the cached render buffers of a monitor (none here), written from this project's calls; not the real API.
package dan200.computercraft.client.render.monitor;

public class MonitorRenderState {
}
