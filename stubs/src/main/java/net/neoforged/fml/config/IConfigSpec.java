// Stand-in for NeoForge FML: a config specification, written from this project's calls; not the real API.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Whether values were loaded into the spec. */
    boolean isLoaded();

    /** Fills every value of the spec from its defaults (the host's load of a new config file). */
    void load();


    /** The raw values a config file loaded into (NeoForge). */
    interface ILoadedConfig {
        com.electronwill.nightconfig.core.CommentedConfig config();
    }
}
