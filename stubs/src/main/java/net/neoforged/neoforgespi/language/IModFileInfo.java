// Stand-in for NeoForge SPI: a mod file and the mods it holds, written from this project's calls; not the real API.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
