/*
 * Builds a display frame for a ComputerCraft computer or monitor block entity by finding its
 * terminal, snapshotting it through ComputerCraftTerminalColors and asking the resulting
 * ScriptTerminal for its frame tag. Any other block entity, or one with no server computer or
 * monitor yet, yields an empty tag rather than null.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import dan200.computercraft.shared.peripheral.monitor.ServerMonitor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class TerminalPreview {
    private TerminalPreview() { }

    public static CompoundTag frame(BlockEntity target) {
        NetworkedTerminal terminal = null;
        if (target instanceof AbstractComputerBlockEntity computer) {
            ServerComputer server = computer.getServerComputer();
            // A computer exposes only a terminal state, so a new terminal is built from it; the
            // monitor branch below uses the terminal the monitor already holds.
            if (server != null && server.getTerminalState() != null) terminal = server.getTerminalState().create();
        } else if (target instanceof MonitorBlockEntity monitor) {
            ServerMonitor server = monitor.getCachedServerMonitor();
            if (server != null) terminal = server.getTerminal();
        }
        ScriptTerminal snapshot = terminal == null ? null : snapshot(terminal);
        return snapshot == null ? new CompoundTag() : snapshot.displayFrame();
    }

    public static ScriptTerminal snapshot(Terminal terminal) {
        return ComputerCraftTerminalColors.snapshot(terminal);
    }

}
