// Stand-in for Minecraft: the kind of source a pack comes from, written from this project's calls; not the real API.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = new PackSource() { };
    PackSource BUILT_IN = new PackSource() { };
    PackSource FEATURE = new PackSource() { };
    PackSource WORLD = new PackSource() { };
    PackSource SERVER = new PackSource() { };
}
