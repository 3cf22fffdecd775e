// Stand-in for NeoForge FML: the client setup event of a mod's bus, written from this project's calls; not the real API.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
