// Stand-in for Sable: the sub-levels of a client level, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final Map<UUID, ClientSubLevel> subLevels = new LinkedHashMap<>();

    @Override
    public java.util.List<ClientSubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    @Override
    public ClientSubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }
}
