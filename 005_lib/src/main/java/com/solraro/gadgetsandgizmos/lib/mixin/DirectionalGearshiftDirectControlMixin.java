/*
 * Lets the directional gearshift block entity be driven by direct controller channels and be read
 * or written through graph ports, each acting on the block's LEFT_POWERED and RIGHT_POWERED state.
 * Channel names are matched by whether they contain left or right, and analogue values count as on
 * above one half. Every path builds a new BlockState and hands it to applyControlledBlockState,
 * which passes it to KineticBlockStateControl.apply. Controller signals are ignored on the client
 * or when there is no level.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.control.BlockStateControlReceiver;
import com.solraro.gadgetsandgizmos.lib.control.IDirectControlReceiver;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.kinetics.KineticBlockStateControl;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataProvider;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;

import dev.simulated_team.simulated.content.blocks.directional_gearshift.DirectionalGearshiftBlock;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "dev.simulated_team.simulated.content.blocks.directional_gearshift.DirectionalGearshiftBlockEntity")
public abstract class DirectionalGearshiftDirectControlMixin extends SplitShaftBlockEntity
        implements IDirectControlReceiver, BlockEntityDataProvider, BlockStateControlReceiver {
    protected DirectionalGearshiftDirectControlMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void applyDirectControllerSignal(String channelId, float val) {
        if (level == null || level.isClientSide) return;
        // A null channel becomes empty, so it matches neither side and the method returns.
        String channel = channelId == null ? "" : channelId.toLowerCase(Locale.ROOT);
        // Example: 0.5 is off, 0.51 is on, and 3.0 clamps to 1.0 and is on.
        boolean powered = Mth.clamp(val, 0.0F, 1.0F) > 0.5F;
        BlockState state = getBlockState();
        boolean changed = false;

        // Left is tested first, so a channel containing both words drives only the left input.
        if (channel.contains("left")) {
            if (state.hasProperty(DirectionalGearshiftBlock.LEFT_POWERED)
                    && state.getValue(DirectionalGearshiftBlock.LEFT_POWERED) != powered) {
                state = state.setValue(DirectionalGearshiftBlock.LEFT_POWERED, powered);
                changed = true;
            }
        } else if (channel.contains("right")) {
            if (state.hasProperty(DirectionalGearshiftBlock.RIGHT_POWERED)
                    && state.getValue(DirectionalGearshiftBlock.RIGHT_POWERED) != powered) {
                state = state.setValue(DirectionalGearshiftBlock.RIGHT_POWERED, powered);
                changed = true;
            }
        } else {
            return;
        }

        // Applied only when the value differs, so a repeated signal does no work.
        if (changed) applyControlledBlockState(state);
    }

    @Override
    public void applyExclusiveDirectControllerSignal(String activeChannelId, String inactiveChannelId, float val) {
        if (level == null || level.isClientSide) return;
        String activeChannel = activeChannelId == null ? "" : activeChannelId.toLowerCase(Locale.ROOT);
        String inactiveChannel = inactiveChannelId == null ? "" : inactiveChannelId.toLowerCase(Locale.ROOT);
        boolean powered = Mth.clamp(val, 0.0F, 1.0F) > 0.5F;
        BlockState state = getBlockState();
        // The inactive side is cleared before the active side is set, so if both names resolve to
        // the same side, the active value wins. Example: active right, inactive left and value 0.8
        // give left off and right on.
        BlockState updated = setDirectionalInput(state, inactiveChannel, false);
        updated = setDirectionalInput(updated, activeChannel, powered);
        // Skipped when neither property changed.
        if (updated.equals(state)) return;

        applyControlledBlockState(updated);
    }

    /**
     * Returns the state unchanged when the channel names neither side or the block lacks the
     * property.
     */
    private static BlockState setDirectionalInput(BlockState state, String channel, boolean powered) {
        if (channel.contains("left") && state.hasProperty(DirectionalGearshiftBlock.LEFT_POWERED))
            return state.setValue(DirectionalGearshiftBlock.LEFT_POWERED, powered);
        if (channel.contains("right") && state.hasProperty(DirectionalGearshiftBlock.RIGHT_POWERED))
            return state.setValue(DirectionalGearshiftBlock.RIGHT_POWERED, powered);
        return state;
    }

    @Override
    public Map<String, String> graphReadableData() {
        // The same two boolean ports are both readable and writable.
        return Map.of("left_powered", "boolean", "right_powered", "boolean");
    }

    @Override
    public Map<String, String> graphWritableData() {
        return graphReadableData();
    }

    @Override
    public GraphValue readGraphValue(String port) {
        return switch (port) {
            case "left_powered" -> GraphValue.bool(getBlockState().getValue(DirectionalGearshiftBlock.LEFT_POWERED));
            case "right_powered" -> GraphValue.bool(getBlockState().getValue(DirectionalGearshiftBlock.RIGHT_POWERED));
            // Unknown port names read as null.
            default -> null;
        };
    }

    @Override
    public boolean writeGraphValue(String port, GraphValue value) {
        // A null port or value writes nothing and reports false.
        return value != null && port != null && writeGraphValues(Map.of(port, value));
    }

    @Override
    public boolean writeGraphValues(Map<String, GraphValue> values) {
        if (values == null || values.isEmpty()) return false;
        BlockState state = getBlockState();
        // A missing key leaves that side as it is, and other keys are ignored. The state is still
        // passed on even when neither key is present, and the result is whatever
        // applyControlledBlockState returns.
        GraphValue left = values.get("left_powered");
        GraphValue right = values.get("right_powered");
        if (left != null) state = state.setValue(DirectionalGearshiftBlock.LEFT_POWERED, left.asBoolean());
        if (right != null) state = state.setValue(DirectionalGearshiftBlock.RIGHT_POWERED, right.asBoolean());
        return applyControlledBlockState(state);
    }

    @Override
    public boolean applyControlledBlockState(BlockState state) {
        return KineticBlockStateControl.apply(this, state);
    }
}
