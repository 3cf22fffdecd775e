/*
 * Exposes private methods and fields of the diagram screen through DiagramScreenAccess, so other
 * code can drive its viewport orientation, rotation, contents rendering, framebuffer release, and
 * paper and tab animation state. Invokers call the named private methods. Accessors read or write
 * the named fields directly, with none of the logic the screen may run when it changes them
 * itself.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.DiagramScreenAccess;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.entities.diagram.screen.DiagramScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DiagramScreen.class)
public abstract class DiagramScreenAccessMixin implements DiagramScreenAccess {
	@Override
	@Invoker("updateViewportOrientation")
	public abstract void ct$updateViewportOrientation();

	@Override
	@Invoker("rotateDiagram")
	public abstract void ct$rotateDiagram(int diagramX, int diagramY);

	@Override
	@Invoker("renderContents")
	public abstract void ct$renderContents(SubLevel subLevel, float deltaTracker);

	@Override
	@Invoker("freeFramebuffers")
	public abstract void ct$freeFramebuffers();

	@Override
	@Accessor("paperVisible")
	public abstract boolean ct$isPaperVisible();

	/**
	 * paperVisible has both a getter and a setter; the offsets and renderTime can only be written
	 * through this interface.
	 */
	@Override
	@Accessor("paperVisible")
	public abstract void ct$setPaperVisible(boolean paperVisible);

	@Override
	@Accessor("lastPaperOffset")
	public abstract void ct$setLastPaperOffset(float value);

	@Override
	@Accessor("paperOffset")
	public abstract void ct$setPaperOffset(float value);

	@Override
	@Accessor("lastTabOffset")
	public abstract void ct$setLastTabOffset(float value);

	@Override
	@Accessor("tabOffset")
	public abstract void ct$setTabOffset(float value);

	@Override
	@Accessor("renderTime")
	public abstract void ct$setRenderTime(float value);
}
