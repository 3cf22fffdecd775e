/*
 * Wraps a threshold switch's level reading so that an exception or stack overflow while reading
 * the neighbouring storage keeps the last good reading instead of propagating. Before the read,
 * the level and redstone fields are snapshotted, and they are restored if the read throws. A
 * failure is logged once per target block entity, and further reads of that same target are
 * skipped for 100 game ticks. A flag stops the read from re-entering itself.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.logging.LogUtils;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlock;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = ThresholdSwitchBlockEntity.class, remap = false)
public abstract class CreateThresholdSwitchMixin extends SmartBlockEntity {
    @Unique
    private static final Logger gadgetsngizmos$logger = LogUtils.getLogger();

    /**
     * True only while the wrapped original runs. A nested updateCurrentLevel during that time
     * returns at once.
     */
    @Unique
    private boolean gadgetsngizmos$reading;

    @Unique
    private boolean gadgetsngizmos$failed;

    @Unique
    private long gadgetsngizmos$retryAt;

    /**
     * The block entity that last failed, compared by identity. A replaced block entity at the same
     * position is read at once and logged again.
     */
    @Unique
    private BlockEntity gadgetsngizmos$failedTarget;

    @Shadow
    public int currentMinLevel;

    @Shadow
    public int currentLevel;

    @Shadow
    public int currentMaxLevel;

    @Shadow
    private boolean redstoneState;

    @Shadow
    private boolean poweredAfterDelay;

    protected CreateThresholdSwitchMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @WrapMethod(method = "updateCurrentLevel")
    private void gadgetsngizmos$readStorage(Operation<Void> original) {
        // Reads happen only on the server.
        if (level == null || level.isClientSide || gadgetsngizmos$reading) return;

        BlockPos pos = worldPosition.relative(ThresholdSwitchBlock.getTargetDirection(getBlockState()));
        // An unloaded neighbour is left alone, and the fields keep their previous reading.
        if (!level.isLoaded(pos)) return;

        BlockEntity target = level.getBlockEntity(pos);
        long time = level.getGameTime();
        // Example: a failure at game tick 1000 sets retryAt to 1100, so reads of the same target
        // are skipped through tick 1099.
        if (gadgetsngizmos$failed && target == gadgetsngizmos$failedTarget && time < gadgetsngizmos$retryAt) return;

        // Snapshot of every field the original may change, restored if it throws partway through.
        int min = currentMinLevel;
        int amount = currentLevel;
        int max = currentMaxLevel;
        boolean powered = redstoneState;
        boolean delayed = poweredAfterDelay;
        gadgetsngizmos$reading = true;
        try {
            original.call();
            // A success clears the backoff, so the next failure is logged again.
            gadgetsngizmos$failed = false;
            gadgetsngizmos$failedTarget = null;
        } catch (RuntimeException | StackOverflowError ex) {
            currentMinLevel = min;
            currentLevel = amount;
            currentMaxLevel = max;
            redstoneState = powered;
            poweredAfterDelay = delayed;
            // Logs only on the first failure or when the target has changed, so a storage that
            // keeps failing logs once rather than on every retry.
            if (!gadgetsngizmos$failed || target != gadgetsngizmos$failedTarget)
                gadgetsngizmos$logger.error(
                        "Threshold switch at {} in {} could not read storage at {}; retaining its last valid reading and retrying in 5 seconds",
                        worldPosition,
                        level.dimension().location(),
                        pos,
                        ex);
            gadgetsngizmos$failed = true;
            gadgetsngizmos$failedTarget = target;
            // 100 ticks matches the five seconds in the log message at 20 ticks per second.
            gadgetsngizmos$retryAt = time + 100L;
        } finally {
            // Cleared in finally, so an error other than the caught ones cannot leave the guard
            // set and block all later reads.
            gadgetsngizmos$reading = false;
        }
    }
}
