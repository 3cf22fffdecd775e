/*
 * Forces ComputerCraft monitors that show an active terminal onto the VBO monitor renderer. Inside
 * MonitorBlockEntityRenderer.renderTerminal, the call to currentRenderer() is redirected. Because
 * the redirected call is static and takes no arguments, the handler receives renderTerminal's own
 * arguments, which makes the terminal available to test.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.ComputerCraftTerminalRenderer;

import dan200.computercraft.client.render.monitor.MonitorBlockEntityRenderer;
import dan200.computercraft.client.render.monitor.MonitorRenderState;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.shared.peripheral.monitor.ClientMonitor;
import dan200.computercraft.shared.peripheral.monitor.MonitorRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = MonitorBlockEntityRenderer.class, remap = false)
public abstract class ComputerCraftMonitorColorsMixin {
	@Redirect(method = "renderTerminal",
			at = @At(value = "INVOKE", target = "Ldan200/computercraft/client/render/monitor/MonitorBlockEntityRenderer;currentRenderer()Ldan200/computercraft/shared/peripheral/monitor/MonitorRenderer;"))
	private static MonitorRenderer gadgetsngizmos$renderer(final Matrix4f pose,
			final ClientMonitor monitor, final MonitorRenderState state, final Terminal terminal,
			final float xMargin, final float yMargin) {
		// Any other terminal keeps whichever renderer ComputerCraft currently selects.
		return ComputerCraftTerminalRenderer.active(terminal)
				? MonitorRenderer.VBO : MonitorBlockEntityRenderer.currentRenderer();
	}
}
