// Stand-in for Simulated: a pair of docking connectors (docks on request), written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetPair;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.SimMagnet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;

public class DockingConnectorPair extends MagnetPair<DockingConnectorBlockEntity> {
    public DockingConnectorPair(Level level, BlockPos first, BlockPos second) {
        super(level, first, second);
    }

    /** Requests docking; the stand-in makes no constraint. */
    public void dock(boolean force) {
    }

    /** The rotation still needed between the two magnets, written into targetDiff; zero in the stand-in. */
    public Vector3d getRelativeOrientationDifference(SimMagnet first, SimMagnet second, Vector3d targetDiff) {
        return targetDiff.zero();
    }
}
