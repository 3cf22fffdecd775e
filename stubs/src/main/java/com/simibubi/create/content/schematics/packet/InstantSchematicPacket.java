// Stand-in for Create: the client asks the server to save a schematic at once, written from this project's calls; not the real API.
package com.simibubi.create.content.schematics.packet;

import net.minecraft.core.BlockPos;

public record InstantSchematicPacket(String name, BlockPos origin, BlockPos bounds) {
}
