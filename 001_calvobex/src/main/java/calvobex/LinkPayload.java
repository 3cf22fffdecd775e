/*
 * Carries one carriage entity's link state from server to client, written as a var-int entity id,
 * a boolean and a block position.
 */
package calvobex;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Tells a client whether a carriage entity is linked, and its plot origin.
 */
public record LinkPayload(int entityId, boolean linked, BlockPos plotOrigin)
        implements CustomPacketPayload {

    /**
     * This id, under create_train_functionality:link, names the payload on the wire.
     */
    public static final Type<LinkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_train_functionality", "link")
    );

    /**
     * The field order here sets the byte layout. plotOrigin is written even when linked is false,
     * so it must not be null.
     */
    public static final StreamCodec<ByteBuf, LinkPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            LinkPayload::entityId,
            ByteBufCodecs.BOOL,
            LinkPayload::linked,
            BlockPos.STREAM_CODEC,
            LinkPayload::plotOrigin,
            LinkPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
