/*
 * Vault block entity that forms a multiblock only once every vault block in and around its shape
 * has a loaded block entity of the same type. New or lone members set updateConnectivity on nearby
 * controllers, and a flagged controller checks its whole footprint and neighbours before calling
 * ConnectivityHandler.formMulti. Render refreshes run when a member initializes or when a read
 * changes its controller or size.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.access.LoadedBlockEntities;
import com.simibubi.create.api.connectivity.ConnectivityHandler;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ConnectedVaultBlockEntity extends ItemVaultBlockEntity {
    public ConnectedVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Lazy ticks run every 20 ticks, and the flag starts set so the first connectivity check
        // happens.
        setLazyTickRate(20);
        updateConnectivity = true;
    }

    @Override
    public void initialize() {
        super.initialize();
        queueNearbyControllers();
        MultiblockRenderUpdates.refresh(this);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        BlockPos previousController = getController(); int previousWidth = getWidth(), previousHeight = getHeight();
        super.read(tag, registries, clientPacket);
        // Comparing against values captured before super.read skips the refresh when the shape is
        // unchanged.
        if (!previousController.equals(getController()) || previousWidth != getWidth() || previousHeight != getHeight()) MultiblockRenderUpdates.refresh(this);
    }

    @Override
    public ItemVaultBlockEntity getControllerBE() { return isController() ? this : getLoadedMember(getController()); }

    protected ConnectedVaultBlockEntity getLoadedMember(BlockPos pos) {
        BlockEntity entity = LoadedBlockEntities.get(level, pos);
        // Null for no loaded entity or one of another vault type, so getControllerBE can also
        // return null.
        return entity instanceof ConnectedVaultBlockEntity member && member.getType() == getType() ? member : null;
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        if (level == null || level.isClientSide) return;
        // Drop the controller link once the loaded controller position no longer holds this vault block.
        if (!isController() && level.isLoaded(getController()) && getLoadedMember(getController()) == null &&
                !level.getBlockState(getController()).is(getBlockState().getBlock())) removeController(true);
        // A lone 1x1 controller keeps asking neighbouring controllers to recheck, so it can be
        // merged in later.
        if (isController() && getWidth() == 1 && getHeight() == 1) queueNearbyControllers();
    }

    protected void updateConnectivity() {
        if (level == null || level.isClientSide) return;
        if (isController()) {
            // Far corner of the current shape: height runs along the main axis and width spans the
            // other two, with max guarding a zero size. With axis Z, width 2 and height 3 the
            // offset is (1, 1, 2).
            BlockPos vertEnd = getMainConnectionAxis() == Direction.Axis.X ? worldPosition.offset(Math.max(1, getHeight()) - 1, Math.max(1, getWidth()) - 1, Math.max(1, getWidth()) - 1) :
                    worldPosition.offset(Math.max(1, getWidth()) - 1, Math.max(1, getWidth()) - 1, Math.max(1, getHeight()) - 1);
            // Returning here leaves the flag set, so forming waits until the whole area is loaded
            // and every member has its entity.
            if (!level.hasChunksAt(worldPosition, vertEnd)) return;
            for (BlockPos pos : BlockPos.betweenClosed(worldPosition, vertEnd)) {
                if (!memberAvailable(pos)) return;
                for (Direction face : Direction.values()) if (!memberAvailable(pos.relative(face))) return;
            }
        }
        updateConnectivity = false;
        if (!isController()) return;
        ConnectivityHandler.formMulti(this);
    }

    /**
     * Unloaded positions and non-vault blocks never hold forming back, and only a vault block
     * without a matching loaded entity does.
     */
    private boolean memberAvailable(BlockPos pos) { return !level.hasChunkAt(pos) || !level.getBlockState(pos).is(getBlockState().getBlock()) || getLoadedMember(pos) != null; }

    private void queueNearbyControllers() {
        if (level == null || level.isClientSide) return;
        queueController(worldPosition); for (Direction face : Direction.values()) queueController(worldPosition.relative(face));
    }

    private void queueController(BlockPos pos) {
        if (!level.isLoaded(pos)) return;
        ConnectedVaultBlockEntity member = getLoadedMember(pos);
        // Only same-axis neighbours whose controller position is loaded get their controller
        // flagged.
        if (member == null || member.getMainConnectionAxis() != getMainConnectionAxis() || !level.isLoaded(member.getController())) return;
        if (member.getControllerBE() instanceof ConnectedVaultBlockEntity root && root.getType() == getType()) root.updateConnectivity = true;
    }
}
