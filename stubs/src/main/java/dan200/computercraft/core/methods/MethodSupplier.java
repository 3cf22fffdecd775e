// Stand-in for CC: Tweaked: finds the Lua methods of objects of a kind (annotated and generic ones), written from this project's calls; not the real API.
package dan200.computercraft.core.methods;

public interface MethodSupplier<T> {
    /** Hands each method of the object to the consumer; false when it has none. */
    boolean forEachMethod(Object object, TargetedConsumer<T> consumer);

    @FunctionalInterface
    interface TargetedConsumer<T> {
        void accept(Object receiver, String name, T method, NamedMethod<T> info);
    }
}
