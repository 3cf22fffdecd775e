// Stand-in for CC: Tweaked: a mount placed at a location of a computer's file system, written from this project's calls; not the real API.
package dan200.computercraft.core.filesystem;

public class MountWrapper {
    private final String location;
    private final dan200.computercraft.api.filesystem.Mount mount;

    public MountWrapper(String location, dan200.computercraft.api.filesystem.Mount mount) {
        this.location = location;
        this.mount = mount;
    }

    public String getLocation() {
        return location;
    }

    public dan200.computercraft.api.filesystem.Mount getMount() {
        return mount;
    }

    /** The path inside the mount of a file system path under the location. */
    String local(String path) {
        return location.isEmpty() ? path : path.equals(location) ? "" : path.substring(location.length() + 1);
    }
}
