// Stand-in for Create: a station's block entity: the track it targets and its assembly run, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.station;

import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StationBlockEntity extends SmartBlockEntity {
    /** Per level: the assembly area of each station that is assembling, by station position. */
    public static final Map<LevelAccessor, Map<BlockPos, BoundingBox>> assemblyAreas = new WeakHashMap<>();

    public final TrackTargetingBehaviour edgePoint = new TrackTargetingBehaviour(this);
    protected Direction assemblyDirection;
    private boolean assembling;

    public StationBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public Direction getAssemblyDirection() {
        return assemblyDirection;
    }

    public boolean isAssembling() {
        return assembling;
    }

    /** Plain: assembling builds no train. */
    public void assemble(UUID playerUUID) {
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (edgePoint.relative != null) {
            tag.put("TargetTrack", NbtUtils.writeBlockPos(edgePoint.relative));
        }
        tag.putBoolean("TargetDirection", edgePoint.forward);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        edgePoint.relative = NbtUtils.readBlockPos(tag, "TargetTrack").orElse(null);
        edgePoint.forward = tag.getBoolean("TargetDirection");
    }
}
