/*
 * A plain full block with hardness 1 and blast resistance 10, nothing more.
 */
package net.talrevik.extraindeco.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SbbdoorredBlock extends Block {
	public SbbdoorredBlock() {
		super(BlockBehaviour.Properties.of().strength(1, 10));
	}
}
