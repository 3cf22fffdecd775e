// Stand-in for CC: Tweaked: thrown when a peripheral is used after it was detached, written from this project's calls; not the real API.
package dan200.computercraft.api.peripheral;

public class NotAttachedException extends IllegalStateException {
    public NotAttachedException() {
        super("You are not attached to this computer");
    }

    public NotAttachedException(String message) {
        super(message);
    }
}
