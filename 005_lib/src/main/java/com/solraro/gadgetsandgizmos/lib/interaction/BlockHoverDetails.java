/*
 * Lets a block entity return tooltip lines, an outline and a color for a local hit point, or null
 * for nothing; BlockHoverTargets asks for these when building a detailed tooltip.
 */
package com.solraro.gadgetsandgizmos.lib.interaction;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface BlockHoverDetails {

    @Nullable
    Details hoverDetails(Vec3 hit);

    default boolean hoverDetailsInEquipment(Player player) {
        return false;
    }

    record Details(List<Component> lines, VoxelShape outline, int color) {

        public Details {
            // List.copyOf keeps later edits to the caller's list out of the record and rejects
            // null lines; a null outline is rejected too.
            lines = List.copyOf(lines);
            Objects.requireNonNull(outline);
        }
    }
}
