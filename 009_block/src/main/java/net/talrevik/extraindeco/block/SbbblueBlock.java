/*
 * A plain block with hardness 1 and resistance 10 that drops only when mined with the correct
 * tool.
 */
package net.talrevik.extraindeco.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SbbblueBlock extends Block {
	public SbbblueBlock() {
		super(BlockBehaviour.Properties.of().strength(1, 10).requiresCorrectToolForDrops());
	}
}
