// Stand-in for Minecraft: the chest block, single or one half of a double chest, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);

    public ChestBlock(Properties properties) {
        super(properties);
    }

    /** The side of a double chest half that its other half stands on (a single chest has none, here the state's facing). */
    public static net.minecraft.core.Direction getConnectedDirection(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.core.Direction facing = state.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING);
        return state.getValue(TYPE) == net.minecraft.world.level.block.state.properties.ChestType.LEFT
            ? facing.getClockWise() : facing.getCounterClockWise();
    }
}
