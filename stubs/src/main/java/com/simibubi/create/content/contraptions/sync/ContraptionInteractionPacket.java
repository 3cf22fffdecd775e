// Stand-in for Create: the client tells the server it clicked a block of a contraption, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.sync;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;

public record ContraptionInteractionPacket(int target, InteractionHand hand, BlockPos localPos, Direction face) {
    public ContraptionInteractionPacket(AbstractContraptionEntity target, InteractionHand hand, BlockPos localPos, Direction side) {
        this(target.getId(), hand, localPos, side);
    }
}
