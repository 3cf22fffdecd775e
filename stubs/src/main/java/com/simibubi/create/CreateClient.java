// Stand-in for Create: the mod's client entry and its client-side railway manager, written from this project's calls; not the real API.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class CreateClient {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private CreateClient() {
    }
}
