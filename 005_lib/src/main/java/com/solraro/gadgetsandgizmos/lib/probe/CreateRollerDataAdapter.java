/*
 * Adds a mode port and an active switch to Create rollers, on top of the primary adapter for the
 * same type. Mode reads and writes go through a scroll-value adapter; active is stored by moving
 * the filter item into the roller's persistent data under a fixed key. Pausing or resuming acts on
 * the whole straight row of matching rollers beside the target, and each roller in the row is then
 * marked changed.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlock;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Exposes a Create roller's mode and pauses or resumes the paving material of its row. */
public final class CreateRollerDataAdapter implements BlockEntityDataAdapter<RollerBlockEntity> {
    /**
     * Persistent-data key holding a paused roller's saved filter item as a compound tag, type 10
     * in the checks below.
     */
    private static final String PAUSED_MATERIAL = "gadgetsngizmos:roller_paused_material";
    private static final List<BlockEntityDataPort> PORTS = List.of(
        new BlockEntityDataPort("mode", "string", BlockEntityDataPort.Access.READ_WRITE,
            List.of("tunnel_pave", "straight_fill", "wide_fill")),
        BlockEntityDataPort.readWrite("active", "boolean"));
    /**
     * Delegates mode to a scroll-value adapter reading the roller's mode behaviour; an absent
     * behaviour exposes no values.
     */
    private final ScrollValueDataAdapter<RollerBlockEntity> modes = new ScrollValueDataAdapter<>(
        RollerBlockEntity.class,
        target -> target.mode == null ? Map.of() : Map.of("mode", target.mode));

    @Override public Class<RollerBlockEntity> targetType() { return RollerBlockEntity.class; }
    @Override public boolean isSupplemental() { return true; }
    @Override public List<BlockEntityDataPort> ports(RollerBlockEntity target) { return PORTS; }

    @Override public GraphValue read(RollerBlockEntity target, String port) {
        return switch (port) {
            case "mode" -> modes.read(target, port);
            // Active unless paused material is stored, and a filter item counts as active even
            // when a marker remains.
            case "active" -> GraphValue.bool(!target.getPersistentData().contains(PAUSED_MATERIAL, 10)
                || target.filtering != null && !target.filtering.getFilter().isEmpty());
            default -> null;
        };
    }

    @Override public boolean write(RollerBlockEntity target, String port, GraphValue value) {
        // Writes happen only on the server side, for a live roller and a non-null value.
        if (target == null || target.isRemoved() || target.getLevel() == null || target.getLevel().isClientSide
            || value == null) return false;
        if ("mode".equals(port)) {
            if (target.mode == null) return false;
            int previous = target.mode.getValue();
            // Reports a change only if the scroll value really moved, so writing the current mode
            // gives false.
            return modes.write(target, port, value) && target.mode.getValue() != previous;
        }
        if (!"active".equals(port) || !(value.value() instanceof Boolean active) || target.filtering == null) return false;

        CompoundTag data = target.getPersistentData();
        boolean paused = data.contains(PAUSED_MATERIAL, 10);
        ItemStack current = target.filtering.getFilter();
        // Nothing is done when resuming an unpaused roller, or pausing one already paused with an
        // empty filter.
        if (active && !paused || !active && paused && current.isEmpty()) return false;

        RegistryAccess registries = target.getLevel().registryAccess();
        // On resume, an empty filter is refilled from the saved tag; otherwise the current filter
        // is kept as a copy.
        ItemStack material = active && current.isEmpty()
            ? ItemStack.parseOptional(registries, data.getCompound(PAUSED_MATERIAL))
            : current.copy();
        List<RollerBlockEntity> row = row(target);
        for (RollerBlockEntity roller : row) {
            if (active) {
                roller.getPersistentData().remove(PAUSED_MATERIAL);
                continue;
            }
            // A roller already paused with an empty filter keeps its saved tag, so an empty stack
            // never overwrites the stored material.
            if (roller.getPersistentData().contains(PAUSED_MATERIAL, 10) && roller.filtering.getFilter().isEmpty())
                continue;
            roller.getPersistentData().put(PAUSED_MATERIAL,
                roller.filtering.getFilter().saveOptional(registries));
        }
        // Only the target's filter is set: cleared on pause and set to the chosen material on
        // resume.
        target.filtering.setFilter(active ? material : ItemStack.EMPTY);
        for (RollerBlockEntity roller : row) BlockEntityDataChanges.changed(roller);
        return true;
    }

    /**
     * Collects the target and the rollers on both sides along the axis one clockwise turn from its
     * facing.
     */
    private static List<RollerBlockEntity> row(RollerBlockEntity target) {
        ArrayList<RollerBlockEntity> row = new ArrayList<>();
        row.add(target);
        Level level = target.getLevel();
        BlockState state = target.getBlockState();
        Direction side = state.getValue(RollerBlock.FACING).getClockWise();
        // Walks up to 99 blocks each way and stops at the first unloaded chunk, differing block
        // state, non-roller or roller without a filter behaviour.
        for (int sign : new int[] {-1, 1}) for (int offset = 1; offset < 100; offset++) {
            BlockPos pos = target.getBlockPos().relative(side, sign * offset);
            if (!level.hasChunkAt(pos) || level.getBlockState(pos) != state
                || !(level.getBlockEntity(pos) instanceof RollerBlockEntity roller)
                || roller.filtering == null) break;
            row.add(roller);
        }
        return row;
    }
}
