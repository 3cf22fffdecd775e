/*
 * Declares the ct$ operations a diagram screen exposes: viewport orientation, rotation by diagram
 * coordinates, rendering a gizmo sub-level, freeing framebuffers, and paper, tab and render-time
 * setters.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface DiagramScreenAccess {
	void ct$updateViewportOrientation();
	void ct$rotateDiagram(int diagramX, int diagramY);
	void ct$renderContents(final SubLevel gizmoSubLevel, float partialTicks);
	void ct$freeFramebuffers();
	boolean ct$isPaperVisible();
	void ct$setPaperVisible(boolean paperVisible);
	void ct$setLastPaperOffset(float lastPaperOffset);
	void ct$setPaperOffset(float paperOffset);
	void ct$setLastTabOffset(float lastTabOffset);
	void ct$setTabOffset(float tabOffset);
	void ct$setRenderTime(float renderTime);
}
