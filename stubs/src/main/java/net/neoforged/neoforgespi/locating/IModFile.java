// Stand-in for NeoForge SPI: a mod file (jar or folder), written from this project's calls; not the real API.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource inside the file (it may not exist). */
    Path findResource(String... path);
}
