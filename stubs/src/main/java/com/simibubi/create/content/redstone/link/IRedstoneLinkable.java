// Stand-in for Create: an end of a redstone link, written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.link;

import net.minecraft.core.BlockPos;

public interface IRedstoneLinkable {
    BlockPos getLocation();

    /** The strength this end sends into its network (0..15). */
    int getTransmittedStrength();

    /** Told the strongest signal of the network when it updates. */
    void setReceivedStrength(int power);

    /** Whether this end receives (true) or transmits. */
    boolean isListening();

    /** Whether this end still takes part; dead ends are dropped. */
    boolean isAlive();

    /** The two frequency items that name this end's network. */
    net.createmod.catnip.data.Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey();
}
