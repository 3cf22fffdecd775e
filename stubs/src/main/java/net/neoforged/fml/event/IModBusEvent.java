// Stand-in for NeoForge FML: the marker of events posted on a mod's bus, written from this project's calls; not the real API.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
