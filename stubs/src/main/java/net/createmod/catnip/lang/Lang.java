// Stand-in for Catnip: builds chat lines from a mod's lang keys, written from this project's calls; not the real API.
package net.createmod.catnip.lang;

public final class Lang {
    private Lang() {
    }

    public static LangBuilder builder(String namespace) {
        return new LangBuilder(namespace);
    }
}
