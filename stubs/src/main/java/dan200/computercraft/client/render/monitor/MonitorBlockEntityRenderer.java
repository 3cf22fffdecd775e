// Stand-in for CC: Tweaked: renders monitor blocks (no drawing here), written from this project's calls; not the real API.
package dan200.computercraft.client.render.monitor;

public class MonitorBlockEntityRenderer {
    private static dan200.computercraft.shared.peripheral.monitor.MonitorRenderer renderer = dan200.computercraft.shared.peripheral.monitor.MonitorRenderer.BEST;

    public static dan200.computercraft.shared.peripheral.monitor.MonitorRenderer currentRenderer() {
        return renderer;
    }

    private static void renderTerminal(org.joml.Matrix4f pose, dan200.computercraft.shared.peripheral.monitor.ClientMonitor monitor,
            MonitorRenderState state, dan200.computercraft.core.terminal.Terminal terminal, float xMargin, float yMargin) {
        dan200.computercraft.shared.peripheral.monitor.MonitorRenderer current = currentRenderer();
    }
}
