/*
 * Client-only listener that hides name tags for entities that implement NameplateVisibility and
 * report their nameplate as not visible.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class NameplateVisibilityEvents {
	private NameplateVisibilityEvents() {
	}

	/**
	 * Lowest priority makes this listener run after the others, so its FALSE overrides an earlier
	 * allow; visible or unrelated entities are left as they are.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void renderNameplate(RenderNameTagEvent event) {
		if (event.getEntity() instanceof NameplateVisibility visibility && !visibility.isNameplateVisible())
			event.setCanRender(TriState.FALSE);
	}
}
