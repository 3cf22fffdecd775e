package top.weldetix.coasterssimulatedextratypes.network;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: the whole persistent data of the anchor at pos, so the client draws the
 * anchor's new support style without waiting for a chunk reload.
 */
public record S2CUpdateAnchorPacket(BlockPos pos, CompoundTag data) implements CustomPacketPayload {
    public static final Type<S2CUpdateAnchorPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "update_anchor"));

    public static final StreamCodec<ByteBuf, S2CUpdateAnchorPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, S2CUpdateAnchorPacket::pos,
            ByteBufCodecs.COMPOUND_TAG, S2CUpdateAnchorPacket::data,
            S2CUpdateAnchorPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Replaces the client anchor's persistent data with the sent data, then asks for the model
     * data again and marks the block for re-render. A position without an anchor is ignored.
     */
    public static void handle(final S2CUpdateAnchorPacket payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;
            Level level = player.level();
            if (level == null || !(level.getBlockEntity(payload.pos()) instanceof CoasterAnchorpointBlockEntity anchor)) return;

            // Copied first: the sent tag may be the very tag being cleared.
            CompoundTag data = payload.data().copy();
            CompoundTag persistent = anchor.getPersistentData();
            for (String key : List.copyOf(persistent.getAllKeys())) {
                persistent.remove(key);
            }
            persistent.merge(data);

            anchor.requestModelDataUpdate();
            BlockState state = anchor.getBlockState();
            level.sendBlockUpdated(payload.pos(), state, state, 3);
        });
    }
}
