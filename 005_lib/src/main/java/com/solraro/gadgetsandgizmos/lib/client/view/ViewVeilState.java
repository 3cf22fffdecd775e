/*
 * Takes a snapshot of Veil's camera matrices through reflection and returns a Runnable that passes
 * the snapshot back to restore. save gets the renderer and its CameraMatrices, calls backup with a
 * fresh instance, and keeps the restore method for the returned Runnable. If Veil's classes are
 * absent or the renderer is null, it returns a no-op.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import java.lang.reflect.Method;

final class ViewVeilState {
	private ViewVeilState() {}

	// Veil is accessed reflectively since it is optional; without it there is nothing to restore.
	static Runnable save() {
		try {
			Class<?> system = Class.forName("foundry.veil.api.client.render.VeilRenderSystem");
			Object renderer = system.getMethod("renderer").invoke(null);
			if (renderer == null) {
				return () -> {};
			}

			Object matrices = renderer.getClass().getMethod("getCameraMatrices").invoke(renderer);
			Class<?> type = Class.forName("foundry.veil.api.client.render.CameraMatrices");
			// The same new instance passed to backup here is later passed to restore.
			Object prev = type.getConstructor().newInstance();
			type.getMethod("backup", type).invoke(matrices, prev);

			Method restore = type.getMethod("restore", type);
			return () -> {
				try {
					restore.invoke(matrices, prev);
				} catch (ReflectiveOperationException err) {
					throw new IllegalStateException("Unable to restore Veil camera uniforms", err);
				}
			};
		} catch (ClassNotFoundException err) {
			return () -> {};
		} catch (ReflectiveOperationException err) {
			// ClassNotFoundException is caught first, so only other reflective failures, such as a
			// missing method, get here and are rethrown.
			throw new IllegalStateException("Unable to retain Veil camera uniforms", err);
		}
	}
}
