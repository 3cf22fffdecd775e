// Stand-in for NeoForge FML: the last event of mod loading, written from this project's calls; not the real API.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
