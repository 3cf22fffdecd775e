// Stand-in for CC: Tweaked: a method with its Lua name, written from this project's calls; not the real API.
package dan200.computercraft.core.methods;

public record NamedMethod<T>(String name, T method, boolean nonYielding, Object genericType) {
}
