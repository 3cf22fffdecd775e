// Stand-in for Create: the display link's block entity (its source, target and their settings), written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.displayLink;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DisplayLinkBlockEntity extends SmartBlockEntity {
    public DisplaySource activeSource;
    public DisplayTarget activeTarget;
    public int targetLine;
    /** Offsets of the source and target from the link. */
    protected BlockPos sourceOffset = BlockPos.ZERO;
    protected BlockPos targetOffset = BlockPos.ZERO;
    private CompoundTag sourceConfig = new CompoundTag();
    private boolean sendPulse;

    public DisplayLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos getSourcePosition() {
        return worldPosition.offset(sourceOffset);
    }

    public BlockPos getTargetPosition() {
        return worldPosition.offset(targetOffset);
    }

    /** Places the source and target (the stand-in's way of what linking with the item does). */
    public void target(BlockPos source, BlockPos target) {
        sourceOffset = source.subtract(worldPosition);
        targetOffset = target.subtract(worldPosition);
    }

    public CompoundTag getSourceConfig() {
        return sourceConfig;
    }

    public void sendPulseNextSync() {
        sendPulse = true;
    }

    /** Reads the source again and passes its text on to the target. */
    public void updateGatheredData() {
        if (level == null || activeSource == null || activeTarget == null) {
            return;
        }
        activeSource.transferData(new DisplayLinkContext(level, this), activeTarget, targetLine);
        sendData();
    }
}
