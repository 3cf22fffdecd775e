// Stand-in for CC: Tweaked: what a peripheral sees of a computer it is attached to, written from this project's calls; not the real API.
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
    String mount(String desiredLocation, dan200.computercraft.api.filesystem.Mount mount, String driveName);

    default String mount(String desiredLocation, dan200.computercraft.api.filesystem.Mount mount) {
        return mount(desiredLocation, mount, getAttachmentName());
    }

    String mountWritable(String desiredLocation, dan200.computercraft.api.filesystem.WritableMount mount, String driveName);

    default String mountWritable(String desiredLocation, dan200.computercraft.api.filesystem.WritableMount mount) {
        return mountWritable(desiredLocation, mount, getAttachmentName());
    }

    void unmount(String location);

    int getID();

    void queueEvent(String event, Object... arguments);

    String getAttachmentName();

    java.util.Map<String, IPeripheral> getAvailablePeripherals();

    IPeripheral getAvailablePeripheral(String name);

    WorkMonitor getMainThreadMonitor();
}
