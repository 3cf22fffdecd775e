/*
 * Wraps three calls inside Contraption.addBlocksToWorld and adds a pass at its end. First, a shape
 * update that would turn a block into air is undone when LeftBehind.keepsShapedBlocks allows it,
 * and the block is recorded in LeftBehind.KEPT. Second, the first destroyBlock call can be swapped
 * for one that does not recurse. Third, each storage unmount is routed through PlotSophisticated
 * and PlotTanks. At the tail, both plot helpers are told that placement has ended. Then, if blocks
 * are being kept, each placed position is shaped again against its final neighbours.
 */
package calvobex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.MountedStorageManager;
import com.simibubi.create.content.contraptions.StructureTransform;

import calvobex.LeftBehind;
import calvobex.PlotSophisticated;
import calvobex.PlotTanks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Changes how a contraption puts its blocks back into the world.
 */
@Mixin(value = Contraption.class, remap = false)
public abstract class ContraptionPlacementMixin {

    /**
     * Shadows Contraption's entity field, so the LeftBehind checks can ask about the entity that
     * owns this contraption.
     */
    @Shadow
    public AbstractContraptionEntity entity;

    /**
     * Keeps a block that shape updates would turn into air, where {@link LeftBehind} asks for it.
     */
    @WrapOperation(
            method = "addBlocksToWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;updateShape("
                            + "Lnet/minecraft/core/Direction;"
                            + "Lnet/minecraft/world/level/block/state/BlockState;"
                            + "Lnet/minecraft/world/level/LevelAccessor;"
                            + "Lnet/minecraft/core/BlockPos;"
                            + "Lnet/minecraft/core/BlockPos;)"
                            + "Lnet/minecraft/world/level/block/state/BlockState;"
            )
    )
    private BlockState ctf$neverShapedIntoAir(BlockState state, Direction direction, BlockState neighbor,
                                              LevelAccessor level, BlockPos pos, BlockPos neighborPos,
                                              Operation<BlockState> original) {
        // Create's update always runs first. Its result can be overridden, but the update itself
        // is never prevented.
        BlockState updated = original.call(state, direction, neighbor, level, pos, neighborPos);

        // Only a non-air state that the update turns into air is kept. Any other result passes
        // through unchanged.
        if (updated.isAir() && !state.isAir()
                && LeftBehind.keepsShapedBlocks(entity)) {
            LeftBehind.KEPT.add(state.getBlock());
            // Returning the state from before the update leaves the block as the contraption
            // stored it. The tail pass checks it again once every neighbour has been placed.
            return state;
        }

        return updated;
    }

    /**
     * Clears the block in the way without recursive neighbour updates, where {@link LeftBehind} asks for it.
     */
    @WrapOperation(
            method = "addBlocksToWorld",
            at = @At(
                    value = "INVOKE",
                    ordinal = 0,
                    target = "Lnet/minecraft/world/level/Level;destroyBlock"
                            + "(Lnet/minecraft/core/BlockPos;Z)Z"
            )
    )
    private boolean ctf$clearQuietly(Level level, BlockPos pos, boolean drop,
                                     Operation<Boolean> original) {
        // The quiet path runs only when there is something to clear. On air, or when LeftBehind
        // does not ask for it, the original call runs.
        if (LeftBehind.clearsQuietly(entity)
                && !level.getBlockState(pos).isAir()) {
            LeftBehind.quietClears++;
            // This overload takes a breaking entity (null here) and a recursion limit of 0, so
            // clearing the block sets off no chained neighbour updates.
            return level.destroyBlock(pos, drop, null, 0);
        }
        return (boolean) original.call(level, pos, drop);
    }

    /**
     * Lets {@link PlotSophisticated} skip an unmount, and {@link PlotTanks} keep its own fluid data.
     */
    @WrapOperation(
            method = "addBlocksToWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/contraptions/MountedStorageManager;"
                            + "unmount(Lnet/minecraft/world/level/Level;"
                            + "Lnet/minecraft/world/level/levelgen/structure/templatesystem/"
                            + "StructureTemplate$StructureBlockInfo;"
                            + "Lnet/minecraft/core/BlockPos;"
                            + "Lnet/minecraft/world/level/block/entity/BlockEntity;)V"
            )
    )
    private void ctf$plotTankWins(MountedStorageManager storage, Level level,
                                  StructureTemplate.StructureBlockInfo info, BlockPos pos,
                                  BlockEntity blockEntity,
                                  Operation<Void> original) {
        // The plan is made before the unmount, so afterUnmount sees the same decision whether the
        // unmount ran or not.
        PlotSophisticated.Plan plan = PlotSophisticated.planFor((Contraption) (Object) this, info);
        // When PlotSophisticated skips the unmount, the PlotTanks check below is skipped as well.
        boolean skipped = PlotSophisticated.skipsUnmount(plan, storage, info);

        if (!skipped) {
            // If PlotTanks does not prefer the plot's own data, the unmount runs unchanged.
            if (!PlotTanks.plotDataWins((Contraption) (Object) this, info.nbt(), blockEntity)) {
                original.call(storage, level, info, pos, blockEntity);
            } else {
                // The fluid-skip flag is raised only around this one unmount. The finally block
                // lowers it even if the unmount throws, so later unmounts are not affected.
                PlotTanks.skipFluid(true);
                try {
                    original.call(storage, level, info, pos, blockEntity);
                } finally {
                    PlotTanks.skipFluid(false);
                }
            }
        }

        // Called for each storage block, with skipped telling PlotSophisticated whether the
        // unmount was left out.
        PlotSophisticated.afterUnmount(level, pos, plan, storage, info, skipped);
    }

    /**
     * Once every block is placed, breaks a kept block that its neighbours' shapes still turn into air.
     */
    @Inject(method = "addBlocksToWorld", at = @At("TAIL"))
    private void ctf$recheckKeptBlocks(Level level, StructureTransform transform,
                                       CallbackInfo ci) {
        // Both plot helpers are notified before the early return below, so they run even when no
        // blocks were kept.
        PlotTanks.placed((Contraption) (Object) this);

        PlotSophisticated.placed((Contraption) (Object) this);

        if (!LeftBehind.keepsShapedBlocks(entity)) return;

        // Walks every block of the contraption and maps each local position into the world with
        // the same transform used for placement.
        for (StructureTemplate.StructureBlockInfo structureBlockInfo : ((Contraption) (Object) this).getBlocks().values()) {
            BlockPos worldPos = transform.apply(structureBlockInfo.pos());
            BlockState state = level.getBlockState(worldPos);
            // A position that is already air holds nothing to recheck.
            if (state.isAir()) continue;
            // Every neighbour is now in place, so this is the shape the block would settle into.
            BlockState shaped = Block.updateFromNeighbourShapes(state, level, worldPos);
            if (shaped.isAir()) {
                // Breaks the block with drops on, and counts it in brokenOnRecheck.
                level.destroyBlock(worldPos, true);
                LeftBehind.brokenOnRecheck++;
            }
        }
    }
}
