// Stand-in for NeoForge client: where a key binding is active, so bindings in different places may share a key, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
