// Stand-in for Simulated: the directional gearshift block (its left and right powered inputs), plain, written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.directional_gearshift;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class DirectionalGearshiftBlock extends Block {
    public static final BooleanProperty LEFT_POWERED = BooleanProperty.create("left_powered");
    public static final BooleanProperty RIGHT_POWERED = BooleanProperty.create("right_powered");

    public DirectionalGearshiftBlock(Properties properties) {
        super(properties);
    }
}
