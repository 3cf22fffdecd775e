// Stand-in for NeoForge SPI: one mod's metadata from its mods.toml, written from this project's calls; not the real API.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The mod's version (the real one is a Maven artifact version; only its text is used). */
    Object getVersion();

    /** The mods this one declares dependencies on (the stand-in's mods declare none). */
    default java.util.List<? extends ModVersion> getDependencies() {
        return java.util.List.of();
    }

    /** One declared dependency. */
    interface ModVersion {
        String getModId();
    }
}
