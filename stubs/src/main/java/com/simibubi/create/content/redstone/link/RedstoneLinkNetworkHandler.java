// Stand-in for Create: the networks of redstone links, written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkNetworkHandler {
    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        return from == to || from.getLocation().closerThan(to.getLocation(), 256);
    }
}
