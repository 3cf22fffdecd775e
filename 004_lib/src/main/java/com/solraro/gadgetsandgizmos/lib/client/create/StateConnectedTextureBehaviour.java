/*
 * Base behaviour with a fixed list of shifts. It picks a shift by the quad's original sprite and
 * connects a block only to neighbours in the identical state.
 */
package com.solraro.gadgetsandgizmos.lib.client.create;

import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;
import com.simibubi.create.foundation.block.connected.ConnectedTextureBehaviour;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class StateConnectedTextureBehaviour extends ConnectedTextureBehaviour.Base {
    private final List<CTSpriteShiftEntry> shifts;

    public StateConnectedTextureBehaviour(CTSpriteShiftEntry... shifts) {
        this.shifts = List.of(shifts);
    }

    @Override
    public @Nullable CTSpriteShiftEntry getShift(BlockState state, Direction face, @Nullable TextureAtlasSprite sprite) {
        for (CTSpriteShiftEntry shift : shifts) {
            // A null sprite takes the first shift; otherwise the first shift whose original is
            // that same sprite object is returned. No match, or an empty list, returns null.
            if (sprite == null || sprite == shift.getOriginal()) return shift;
        }

        return null;
    }

    @Override
    public boolean connectsTo(BlockState state, BlockState other, BlockAndTintGetter reader, BlockPos pos, BlockPos otherPos, Direction face, @Nullable Direction primaryOffset, @Nullable Direction secondaryOffset) {
        // Matches the same state object only, so any differing property value breaks the
        // connection.
        return state == other;
    }
}
