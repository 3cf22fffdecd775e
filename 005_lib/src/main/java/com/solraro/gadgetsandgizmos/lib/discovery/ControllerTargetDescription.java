/*
 * Resolves a discovery reference to the live block it points at on the server, recording the
 * block's registry id, display name, position, dimension and whether any embedded component is a
 * display source. The result can be serialized with toTag and fromTag, and presentation copies the
 * resolved block details onto another reference node.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import com.solraro.gadgetsandgizmos.lib.blockentity.EmbeddedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.control.ControlDisplay;
import com.solraro.gadgetsandgizmos.lib.control.ControllerLinkers;
import com.solraro.gadgetsandgizmos.lib.control.DimensionalControlAccess;
import com.solraro.gadgetsandgizmos.lib.control.FaceBoundSignalRoute;
import com.solraro.gadgetsandgizmos.lib.display.AccDisplaySourceRegistry;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record ControllerTargetDescription(String targetId, ControllerDiscoveryNode block,
                                          boolean displaySource) {
    @Nullable
    public static ControllerTargetDescription describe(BlockEntity owner,
                                                       ControllerDiscoveryNode reference,
                                                       @Nullable Direction face) {
        // Returns null whenever the target cannot be confirmed: missing inputs, an unresolved or
        // client level, an unloaded or air block, or a plane with no support.
        if (owner == null || reference == null || reference.blockPos() == null) return null;
        Level level = DimensionalControlAccess.resolve(owner, reference.dimension());
        if (level == null || level.isClientSide) return null;
        BlockPos pos = reference.blockPos();
        // Plane targets are located through the given face: the route resolves the supporting
        // block position using loaded states only, so a face is required.
        if (ControllerLinkers.isPlane(reference.blockId())) {
            if (face == null) return null;
            pos = new FaceBoundSignalRoute(pos, face).resolveSupport(p ->
                    WorldSpaces.loadedBlockState(level, reference.subLevelId(), p));
            if (pos == null) return null;
        }
        BlockState state = WorldSpaces.loadedBlockState(level, reference.subLevelId(), pos);
        if (state == null || state.isAir()) return null;
        BlockEntity physical = WorldSpaces.loadedBlockEntity(level,
                reference.subLevelId(), pos);
        boolean source = false;
        // Any embedded component that is a display source sets the flag; a ControlDisplay
        // component replaces the state, so its block supplies the id and label instead of the
        // outer block.
        for (BlockEntity component : EmbeddedBlockEntities.components(physical)) {
            source |= AccDisplaySourceRegistry.isSource(component);
            if (component instanceof ControlDisplay) state = component.getBlockState();
        }
        // The resolved node keeps the reference's other fields but takes the actual block id,
        // name, final position (which for planes may differ from the reference) and the level's
        // dimension.
        ControllerDiscoveryNode resolved = reference
                .withBlockTarget(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                        state.getBlock().getName().getString(), pos)
                .withDimension(level.dimension().location().toString());
        return new ControllerTargetDescription(reference.nodeId(), resolved, source);
    }

    /**
     * Keeps the given reference's own position while taking the described block id, label and
     * dimension.
     */
    public ControllerDiscoveryNode presentation(ControllerDiscoveryNode reference) {
        return reference.withBlockTarget(block.blockId(), block.label(), reference.blockPos())
                .withDimension(block.dimension());
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Target", targetId);
        tag.put("Block", block.toTag());
        tag.putBoolean("DisplaySource", displaySource);
        return tag;
    }

    @Nullable
    public static ControllerTargetDescription fromTag(CompoundTag tag) {
        ControllerDiscoveryNode block = ControllerDiscoveryNode.fromTag(tag.getCompound("Block"));
        // Descriptions with an unreadable block node or a blank target id are rejected as null
        // instead of being partly rebuilt.
        return block == null || tag.getString("Target").isBlank() ? null :
                new ControllerTargetDescription(tag.getString("Target"), block,
                        tag.getBoolean("DisplaySource"));
    }
}
