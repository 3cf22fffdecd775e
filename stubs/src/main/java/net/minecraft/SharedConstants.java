// Stand-in for Minecraft: the game's version constants, written from this project's calls; not the real API.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return WorldVersion.CURRENT;
    }

    /** The running game version: 1.21.1 (resource pack format 34, data pack format 48). */
    public static final class WorldVersion {
        static final WorldVersion CURRENT = new WorldVersion();

        public String getName() {
            return "1.21.1";
        }

        public int getPackVersion(PackType type) {
            return type == PackType.CLIENT_RESOURCES ? 34 : 48;
        }
    }
}
