/*
 * Extends Create's item vault block entity to keep multiblock links current on the server. Every
 * 20-tick lazy tick, a non-controller whose loaded controller position holds no block entity of
 * this type drops that controller. A lone 1x1 controller asks nearby controllers to reconnect.
 * Reconnection of a controller waits until every chunk its vault spans is loaded.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ConnectedVaultBlockEntity extends ItemVaultBlockEntity {

    public ConnectedVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(20);
        // Flags connectivity for recalculation from creation on.
        updateConnectivity = true;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Nudges this block and its six neighbours' controllers when the block entity starts up.
        queueNearbyControllers();
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        if (level == null || level.isClientSide)
            return;

        // Only a loaded controller position is checked, so an unloaded controller is never
        // mistaken for a missing one.
        if (!isController() && level.isLoaded(getController())) {
            BlockEntity controllerBlockEntity = level.getBlockEntity(getController());
            if (controllerBlockEntity == null || controllerBlockEntity.getType() != getType())
                removeController(true);
        }

        // A vault still standing alone keeps prompting its neighbours, so merges happen once they
        // load.
        if (isController() && getWidth() == 1 && getHeight() == 1)
            queueNearbyControllers();
    }

    @Override
    protected void updateConnectivity() {
        if (level == null || level.isClientSide)
            return;

        // Only reconnect once every chunk covered by this vault is loaded.
        if (isController()) {
            // Far corner of the vault: along X the height runs on X, otherwise on Z. For example,
            // width 2 and height 3 on Z give offset (1, 1, 2).
            BlockPos maximumN = getMainConnectionAxis() == Direction.Axis.X
                    ? worldPosition.offset(getHeight() - 1, getWidth() - 1, getWidth() - 1)
                    : worldPosition.offset(getWidth() - 1, getWidth() - 1, getHeight() - 1);
            if (!level.hasChunksAt(worldPosition, maximumN))
                return;
        }

        super.updateConnectivity();
    }

    private void queueNearbyControllers() {
        if (level == null || level.isClientSide)
            return;

        queueController(worldPosition);
        for (Direction face : Direction.values())
            queueController(worldPosition.relative(face));
    }

    /**
     * Skips unloaded positions, non-vaults, other types, other axes and unloaded controllers. The
     * flag is set on the neighbour's controller, not on the neighbour.
     */
    private void queueController(BlockPos pos) {
        if (!level.isLoaded(pos))
            return;
        if (!(level.getBlockEntity(pos) instanceof ConnectedVaultBlockEntity vault)
                || vault.getType() != getType()
                || vault.getMainConnectionAxis() != getMainConnectionAxis()
                || !level.isLoaded(vault.getController()))
            return;

        if (vault.getControllerBE() instanceof ConnectedVaultBlockEntity controller
                && controller.getType() == getType())
            controller.updateConnectivity = true;
    }
}
