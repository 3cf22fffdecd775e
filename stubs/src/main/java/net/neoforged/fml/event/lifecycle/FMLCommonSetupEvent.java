// Stand-in for NeoForge FML: the common setup event of a mod's bus, written from this project's calls; not the real API.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
