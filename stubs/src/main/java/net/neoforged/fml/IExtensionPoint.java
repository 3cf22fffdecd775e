// Stand-in for NeoForge FML: the marker of what a mod may register with registerExtensionPoint, written from this project's calls; not the real API.
package net.neoforged.fml;

public interface IExtensionPoint {
}
