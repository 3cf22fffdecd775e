// Stand-in for Sable: a block told when it is moved onto or off a plot, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.block;

public interface BlockSubLevelAssemblyListener {
}
