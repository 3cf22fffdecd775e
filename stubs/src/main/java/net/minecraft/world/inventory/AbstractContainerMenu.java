// Stand-in for Minecraft: an open menu of slots shared by server and client, written from this project's calls; not the real API.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** Sends changed slots to the client; the stand-in has no client. */
    public void broadcastChanges() {
    }
}
