/*
 * Collects the view requests made while a draw callback runs, so they can be replayed later.
 * record makes this instance the static active collector for the duration of the callback, and
 * requested adds to whichever collector is active. refresh and retain then walk the requests in
 * insertion order, and both do nothing while HologramRenderScope reports active.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.client.render.HologramRenderScope;
import com.solraro.gadgetsandgizmos.lib.view.ViewCaptureProfile;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ViewSceneRequests {
	private static ViewSceneRequests active;

	private final Set<Request> sources = new LinkedHashSet<>();

	public void record(Runnable draw) {
		ViewSceneRequests prev = active;
		// Clearing first means each record call replaces the earlier capture instead of adding to
		// it.
		this.sources.clear();
		active = this;

		try {
			draw.run();
		} finally {
			// Restoring prev lets record calls nest, and finally keeps it right even when draw
			// throws.
			active = prev;
		}
	}

	public void refresh() {
		if (HologramRenderScope.isActive()) {
			return;
		}

		this.sources.forEach(request -> ViewSceneRenderer.withProfile(request.profile, () ->
						ViewSceneRenderer.keepVisible(request.ref, request.width, request.height))
		);
	}

	public void retain() {
		if (HologramRenderScope.isActive()) {
			return;
		}

		this.sources.forEach(request -> ViewSceneRenderer.keepRetained(request.ref));
	}

	static void requested(ViewReference ref, int width, int height) {
		if (active != null) {
			// The current profile is stored so refresh can reapply it, and equal records collapse
			// in the set.
			active.sources.add(new Request(ref, width, height, ViewSceneRenderer.profile()));
		}
	}

	private record Request(ViewReference ref, int width, int height, ViewCaptureProfile profile) {}
}
