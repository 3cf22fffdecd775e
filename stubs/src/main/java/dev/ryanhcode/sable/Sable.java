// Stand-in for Sable: the mod's entry, with its helper, written from this project's calls; not the real API.
package dev.ryanhcode.sable;

public final class Sable {
    public static final SableHelper HELPER = new SableHelper();

    private Sable() {
    }
}
