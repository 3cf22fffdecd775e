/*
 * Registers one `BlockItem` for each of the five blocks. Each item takes the block's id path and
 * resolves the block only when the item registry event runs. Each field calls the helper during
 * class initialisation.
 */
package net.talrevik.extraindeco.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.talrevik.extraindeco.ExtraindecoMod;

public class ExtraindecoModItems {
	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(Registries.ITEM, ExtraindecoMod.MODID);
	public static final DeferredHolder<Item, Item> SCHARFENBERGCOUPLER = block(ExtraindecoModBlocks.SCHARFENBERGCOUPLER);
	public static final DeferredHolder<Item, Item> COPYCATSCHARFENBERGCOUPLER = block(ExtraindecoModBlocks.COPYCATSCHARFENBERGCOUPLER);
	public static final DeferredHolder<Item, Item> SBBDOORRED = block(ExtraindecoModBlocks.SBBDOORRED);
	public static final DeferredHolder<Item, Item> SBBBLUE = block(ExtraindecoModBlocks.SBBBLUE);
	public static final DeferredHolder<Item, Item> DPR = block(ExtraindecoModBlocks.DPR);

	// Each block's item, under the block's own name.
	private static DeferredHolder<Item, Item> block(DeferredHolder<Block, Block> block) {
		// The id is readable before registration, but `block.get()` is deferred into the supplier
		// because the block only exists once registered. For example, `extraindeco:sbbblue` gives
		// an item registered as `sbbblue`.
		return REGISTRY.register(block.getId().getPath(), () -> new BlockItem(block.get(), new Item.Properties()));
	}
}
