// Stand-in for Minecraft: a mod's own packet content, named by its type id, written from this project's calls; not the real API.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id a payload is known by on the wire. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
