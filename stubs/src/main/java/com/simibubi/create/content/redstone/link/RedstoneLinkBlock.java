// Stand-in for Create: the redstone link block (a transmitter, or a receiver when RECEIVER is set), written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty RECEIVER =
            net.minecraft.world.level.block.state.properties.BooleanProperty.create("receiver");

    public RedstoneLinkBlock(Properties properties) {
        super(properties);
    }
}
