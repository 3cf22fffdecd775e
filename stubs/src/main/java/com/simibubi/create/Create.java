// Stand-in for Create: the mod's common entry and its railway manager, written from this project's calls; not the real API.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class Create {
    public static final String ID = "create";
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
    public static final com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER =
            new com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler();

    private Create() {
    }
}
