// Stand-in for Simulated: a pair of docking connectors (docks on request), written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetPair;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.SimMagnet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class DockingConnectorPair extends MagnetPair<DockingConnectorBlockEntity> {
    private final Quaterniond target = new Quaterniond();
    private boolean docked;

    public DockingConnectorPair(Level level, BlockPos first, BlockPos second) {
        super(level, first, second);
    }

    /** Requests docking; the stand-in only records it (no constraint is made). */
    public void dock(boolean force) {
        docked = true;
    }

    public boolean isDocked() {
        return docked;
    }

    /** The rotation still needed between the two magnets, written into targetDiff; zero in the stand-in. */
    public Vector3d getRelativeOrientationDifference(SimMagnet first, SimMagnet second, Vector3d targetDiff) {
        return targetDiff.zero();
    }
}
