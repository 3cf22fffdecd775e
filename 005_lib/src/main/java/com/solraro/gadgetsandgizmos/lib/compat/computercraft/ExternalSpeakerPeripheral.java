/*
 * Provides a CC speaker whose sound comes from an arbitrary block entity, with the level and
 * position derived from that block on each query.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/// CC speaker located at an external block entity, positioned at the block's centre in world space.
@SuppressWarnings("deprecation")
public final class ExternalSpeakerPeripheral extends SpeakerPeripheral {
    private final BlockEntity block;
    public ExternalSpeakerPeripheral(BlockEntity block) { this.block = block; }
    /**
     * The block's level is resolved to a server level through `SableLevelApi`.
     */
    protected ServerLevel getLevel() { return SableLevelApi.serverLevel(block.getLevel()); }
    protected SpeakerPosition getPosition() {
        // The block's centre is converted into world space, so the sound follows the block
        // wherever `WorldSpaces` places it.
        return SpeakerPosition.of(getLevel(), WorldSpaces.toWorldPosition(block, block.getBlockPos().getCenter()));
    }
    @Override public boolean equals(IPeripheral other) {
        // Equality is by block entity identity, so two speakers on the same block entity are
        // treated as the same peripheral.
        return other instanceof ExternalSpeakerPeripheral speaker && speaker.block == block;
    }
}
