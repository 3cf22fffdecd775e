// Stand-in for Minecraft: the packet carrying changed synced data of an entity (the stand-in carries the entity id and value ids), written from this project's calls; not the real API.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> {
            buffer.writeVarInt(packet.id);
            buffer.writeVarInt(packet.packedItems.size());
            packet.packedItems.forEach(value -> buffer.writeVarInt(value.id()));
        },
        buffer -> {
            int id = buffer.readVarInt();
            int count = buffer.readVarInt();
            List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                values.add(new SynchedEntityData.DataValue<>(buffer.readVarInt(), null));
            }
            return new ClientboundSetEntityDataPacket(id, values);
        });
}
