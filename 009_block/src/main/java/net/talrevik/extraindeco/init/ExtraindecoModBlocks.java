/*
 * Registers five blocks under the mod namespace. Each block is built by its class's no-argument
 * constructor when the block registry event reaches the register. The items, the block entity type
 * and the tests reach the blocks through these holders, and only after registration has run.
 */
package net.talrevik.extraindeco.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.talrevik.extraindeco.ExtraindecoMod;
import net.talrevik.extraindeco.block.CopycatscharfenbergcouplerBlock;
import net.talrevik.extraindeco.block.DprBlock;
import net.talrevik.extraindeco.block.SbbblueBlock;
import net.talrevik.extraindeco.block.SbbdoorredBlock;
import net.talrevik.extraindeco.block.ScharfenbergcouplerBlock;

public class ExtraindecoModBlocks {
	public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(Registries.BLOCK, ExtraindecoMod.MODID);
	/**
	 * The path given here also names the matching item, because the item register reuses the block
	 * holder's id path. Renaming a block therefore renames its item too.
	 */
	public static final DeferredHolder<Block, Block> SCHARFENBERGCOUPLER = REGISTRY.register("scharfenbergcoupler", ScharfenbergcouplerBlock::new);
	/**
	 * This block is also the one valid block of the copycat block entity type.
	 */
	public static final DeferredHolder<Block, Block> COPYCATSCHARFENBERGCOUPLER = REGISTRY.register("copycatscharfenbergcoupler", CopycatscharfenbergcouplerBlock::new);
	public static final DeferredHolder<Block, Block> SBBDOORRED = REGISTRY.register("sbbdoorred", SbbdoorredBlock::new);
	public static final DeferredHolder<Block, Block> SBBBLUE = REGISTRY.register("sbbblue", SbbblueBlock::new);
	public static final DeferredHolder<Block, Block> DPR = REGISTRY.register("dpr", DprBlock::new);
}
