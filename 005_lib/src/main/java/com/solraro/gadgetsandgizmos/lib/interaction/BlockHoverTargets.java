/*
 * Builds tooltips for block entities that implement BlockHoverDetails. A single global locator,
 * replaced through locator(), turns a block entity into its current local hit point. appendTooltip
 * adds the title, then either the plain summary line or, when detailed, the lines hoverDetails
 * returns for that hit, each indented by INDENT.
 */
package com.solraro.gadgetsandgizmos.lib.interaction;

import com.solraro.gadgetsandgizmos.lib.tooltip.TooltipComponents;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class BlockHoverTargets {

    /**
     * Passed to hoverDetails in place of a hit when the locator finds none.
     */
    private static final Vec3 SUMMARY = new Vec3(-1, -1, -1);

    private static final String INDENT = "    ";

    /**
     * Volatile, so a locator set on one thread is seen on others; the default finds no hit for any
     * block.
     */
    private static volatile Function<BlockEntity, Vec3> locator = block -> null;

    private BlockHoverTargets() {
    }

    public static void locator(Function<BlockEntity, Vec3> value) {
        locator = Objects.requireNonNull(value);
    }

    @Nullable
    public static Vec3 localHit(BlockEntity block) {
        return block == null ? null : locator.apply(block);
    }

    public static boolean appendTooltip(BlockEntity block, List<Component> tooltip, boolean detailed, Component title, Component summaryLine) {
        if (!(block instanceof BlockHoverDetails details)) {
            return false;
        }
        tooltip.add(TooltipComponents.goggleTitle(title));
        if (!detailed) {
            tooltip.add(Component.literal(INDENT).append(summaryLine));
            return true;
        }
        Vec3 hit = localHit(block);
        BlockHoverDetails.Details hover = details.hoverDetails(hit == null ? SUMMARY : hit);
        if (hover == null) {
            return true;
        }
        List<Component> lines = hover.lines();
        for (int index = 0; index < lines.size(); index++) {
            // Skips a first line whose text matches the title already added, so details that open
            // with the block name don't show it twice.
            if (index == 0 && lines.get(index).getString().equals(title.getString())) {
                continue;
            }
            tooltip.add(Component.literal(INDENT).append(lines.get(index)));
        }
        return true;
    }
}
