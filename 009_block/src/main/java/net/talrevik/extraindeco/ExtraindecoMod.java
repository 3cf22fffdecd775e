/*
 * Builds the mod by attaching its block, item and block entity deferred registers to the mod bus,
 * so their entries are created when registry events are posted there.
 */
package net.talrevik.extraindeco;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.talrevik.extraindeco.init.ExtraindecoModBlockEntities;
import net.talrevik.extraindeco.init.ExtraindecoModBlocks;
import net.talrevik.extraindeco.init.ExtraindecoModItems;

@Mod(ExtraindecoMod.MODID)
public class ExtraindecoMod {
	public static final String MODID = "extraindeco";

	public ExtraindecoMod(IEventBus modEventBus) {
		ExtraindecoModBlocks.REGISTRY.register(modEventBus);
		ExtraindecoModItems.REGISTRY.register(modEventBus);
		ExtraindecoModBlockEntities.REGISTRY.register(modEventBus);
	}
}
