// Stand-in for CC: Tweaked: a block or object a computer can use as a peripheral, written from this project's calls; not the real API.
package dan200.computercraft.api.peripheral;

public interface IPeripheral {
    String getType();

    default java.util.Set<String> getAdditionalTypes() {
        return java.util.Set.of();
    }

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }

    default Object getTarget() {
        return null;
    }

    boolean equals(IPeripheral other);
}
