// Stand-in for CC: Tweaked: a computer's own environment (its peripherals by side, its label, its metrics), written from this project's calls; not the real API.
package dan200.computercraft.core.computer;

import dan200.computercraft.api.peripheral.IPeripheral;
import java.util.EnumMap;
import java.util.Map;

public class Environment implements dan200.computercraft.core.apis.IAPIEnvironment {
    private final Map<ComputerSide, IPeripheral> peripherals = new EnumMap<>(ComputerSide.class);
    private final Computer computer;
    private dan200.computercraft.core.filesystem.FileSystem fileSystem;

    Environment(Computer computer) {
        this.computer = computer;
    }

    public synchronized void setPeripheral(ComputerSide side, IPeripheral peripheral) {
        if (peripheral == null) peripherals.remove(side);
        else peripherals.put(side, peripheral);
    }

    @Override
    public dan200.computercraft.core.filesystem.FileSystem getFileSystem() {
        return fileSystem;
    }

    void setFileSystem(dan200.computercraft.core.filesystem.FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public String getLabel() {
        return computer.getLabel();
    }

    @Override
    public dan200.computercraft.core.metrics.MetricsObserver metrics() {
        return computer.metrics();
    }
}
