// Stand-in for CC: Tweaked: the registered addon API factories, written from this project's calls; not the real API.
package dan200.computercraft.impl;

import dan200.computercraft.api.lua.ILuaAPIFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ApiFactories {
    private static final List<ILuaAPIFactory> FACTORIES = new ArrayList<>();

    private ApiFactories() {
    }

    public static synchronized void register(ILuaAPIFactory factory) {
        if (!FACTORIES.contains(factory)) FACTORIES.add(factory);
    }

    public static synchronized Collection<ILuaAPIFactory> getAll() {
        return List.copyOf(FACTORIES);
    }
}
