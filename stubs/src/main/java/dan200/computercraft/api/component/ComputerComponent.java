// Stand-in for CC: Tweaked: a typed key for something a computer carries, written from this project's calls; not the real API.
package dan200.computercraft.api.component;

public final class ComputerComponent<T> {
    private final String id;

    private ComputerComponent(String id) {
        this.id = id;
    }

    public static <T> ComputerComponent<T> create(String namespace, String id) {
        return new ComputerComponent<>(namespace + ":" + id);
    }

    @Override
    public String toString() {
        return id;
    }
}
