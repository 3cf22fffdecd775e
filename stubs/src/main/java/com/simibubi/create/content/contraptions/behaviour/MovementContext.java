// Stand-in for Create: an actor block's state on a moving contraption, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class MovementContext {
    public BlockPos localPos;
    public BlockState state;
    public Contraption contraption;
}
