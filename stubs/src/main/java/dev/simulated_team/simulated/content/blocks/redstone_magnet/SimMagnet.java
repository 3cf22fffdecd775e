// Stand-in for Simulated: a magnet end of a magnet pair, written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.redstone_magnet;

public interface SimMagnet {
}
