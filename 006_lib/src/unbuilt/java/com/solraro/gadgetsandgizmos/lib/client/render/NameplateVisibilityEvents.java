package com.solraro.gadgetsandgizmos.lib.client.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

/** Hides the nameplate of any entity that declares it invisible via {@link NameplateVisibility}. */
@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class NameplateVisibilityEvents {
	private NameplateVisibilityEvents() {
	}

	/** Runs at the lowest priority so earlier handlers cannot re-enable the nameplate. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void renderNameplate(RenderNameTagEvent event) {
		// This only ever hides; a visible result leaves the event untouched, so other handlers'
		// decisions stand.
		if (event.getEntity() instanceof NameplateVisibility visibility && !visibility.isNameplateVisible()) {
			// FALSE denies rendering whatever the default would have been.
			event.setCanRender(TriState.FALSE);
		}
	}
}
