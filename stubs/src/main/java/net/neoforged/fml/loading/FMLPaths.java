// Stand-in for NeoForge FML: the game's folders (the stand-in's game folder is a temporary folder of the run), written from this project's calls; not the real API.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private static Path gameDir;
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        synchronized (FMLPaths.class) {
            try {
                if (gameDir == null) {
                    gameDir = Files.createTempDirectory("gamedir");
                }
                Path path = relative.isEmpty() ? gameDir : gameDir.resolve(relative);
                Files.createDirectories(path);
                return path;
            } catch (IOException err) {
                throw new UncheckedIOException(err);
            }
        }
    }
}
