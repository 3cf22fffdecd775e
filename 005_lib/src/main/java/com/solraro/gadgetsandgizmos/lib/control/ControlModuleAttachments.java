/*
 * Decides whether a computer has a supported control module by checking, in order: a carrier in
 * the upgrade module stack below it, its embedded block state, then neighbouring
 * ControlModuleMount blocks. The first supported hit returns SUPPORTED. If a module was found but
 * none is supported, the result is UNSUPPORTED; if nothing was found, it is ABSENT.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ControlModuleAttachments {

    public enum State {
        ABSENT,
        SUPPORTED,
        UNSUPPORTED
    }

    private ControlModuleAttachments() {}

    /**
     * Checks the module stack below the computer, its embedded block state and
     * its neighbouring mounts for a supported control module.
     */
    public static State resolve(ControlComputer computer, boolean upright, Direction normal, int maxModules) {
        BlockEntity host = computer.controlBlockEntity();
        Level level = host.getLevel();
        // Without a level nothing can be found, so the result is ABSENT.
        if (level == null) return State.ABSENT;
        boolean unsupported = false;

        ControlModuleCarrier carrier = UpgradeModuleConnections.controlModuleBelow(host, upright, maxModules);
        if (carrier != null) {
            if (carrier.isControlModuleSupported()) return State.SUPPORTED;
            unsupported = true;
        }

        BlockState embedded = computer.getEmbeddedBlockState();
        if (embedded != null && embedded.getBlock() instanceof ControlModuleMount mount) {
            // The embedded mount must face the given normal and pass isSupported; otherwise it
            // only marks the result unsupported.
            if (mount.controlFace(embedded) == normal && mount.isSupported(embedded, level, host.getBlockPos())) {
                return State.SUPPORTED;
            }
            unsupported = true;
        }

        for (Direction dir : Direction.values()) {
            BlockPos pos = host.getBlockPos().relative(dir);
            // Neighbours in unloaded chunks are skipped rather than loaded.
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof ControlModuleMount mount)) continue;
            boolean connected = mount.supportsComputer(state, normal, dir);
            // Only a connecting mount, or one opposite the normal, is considered.
            if (!connected && dir != normal.getOpposite()) continue;
            // A mount opposite the normal that does not connect only counts as unsupported; it can
            // never yield SUPPORTED.
            if (connected && mount.isSupported(state, level, pos)) return State.SUPPORTED;
            unsupported = true;
        }
        return unsupported ? State.UNSUPPORTED : State.ABSENT;
    }
}
