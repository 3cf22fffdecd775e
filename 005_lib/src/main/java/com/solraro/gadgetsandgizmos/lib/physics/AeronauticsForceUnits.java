/*
 * During common setup, installs Aeronautics-based formatters into ForceUnits: pixelNewton for
 * force and kilopixelGram for mass. The call is queued with enqueueWork, and ForceUnits accepts it
 * only if no formatter was registered before.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import dev.eriksonn.aeronautics.data.AeroLang;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@OptionalSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public final class AeronauticsForceUnits {
	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent evt) {
		evt.enqueueWork(() -> ForceUnits.register(
			val -> AeroLang.pixelNewton(val).component(),
			val -> AeroLang.kilopixelGram(val).component()
		));
	}
}
