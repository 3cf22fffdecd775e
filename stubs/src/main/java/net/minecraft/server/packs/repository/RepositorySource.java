// Stand-in for Minecraft: hands packs to the pack repository, written from this project's calls; not the real API.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
