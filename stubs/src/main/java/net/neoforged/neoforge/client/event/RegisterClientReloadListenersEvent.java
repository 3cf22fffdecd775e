// Stand-in for NeoForge client: the mod-bus event collecting client resource reload listeners, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.List<net.minecraft.server.packs.resources.PreparableReloadListener> listeners = new java.util.ArrayList<>();

    public void registerReloadListener(net.minecraft.server.packs.resources.PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners registered so far (what the host runs on each resource reload). */
    public java.util.List<net.minecraft.server.packs.resources.PreparableReloadListener> getListeners() {
        return java.util.Collections.unmodifiableList(listeners);
    }
}
