// Stand-in for Create: an end of a redstone link, written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.link;

import net.minecraft.core.BlockPos;

public interface IRedstoneLinkable {
    BlockPos getLocation();
}
