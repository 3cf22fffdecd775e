// Stand-in for Minecraft: how a pack is selected (required, position, fixed), written from this project's calls; not the real API.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
