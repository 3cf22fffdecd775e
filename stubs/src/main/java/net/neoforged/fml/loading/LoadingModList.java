// Stand-in for NeoForge FML: the mod files found at discovery, before mods are constructed, written from this project's calls; not the real API.
package net.neoforged.fml.loading;

import java.util.List;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/** The stand-in host has no discovery-time list: get() is null, and callers fall back to ModList. */
public class LoadingModList {
    private final List<ModFileInfo> files;

    public LoadingModList(List<ModFileInfo> files) {
        this.files = files;
    }

    public static LoadingModList get() {
        return null;
    }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : files) {
            for (var mod : file.getMods()) {
                if (mod.getModId().equals(modId)) {
                    return file;
                }
            }
        }
        return null;
    }
}
