// Stand-in for NeoForge FML: a discovered mod file's metadata, written from this project's calls; not the real API.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModFileInfo implements net.neoforged.neoforgespi.language.IModFileInfo {
    private final IModFile file;
    private final List<IModInfo> mods;

    public ModFileInfo(IModFile file, List<IModInfo> mods) {
        this.file = file;
        this.mods = mods;
    }

    @Override
    public IModFile getFile() {
        return file;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
