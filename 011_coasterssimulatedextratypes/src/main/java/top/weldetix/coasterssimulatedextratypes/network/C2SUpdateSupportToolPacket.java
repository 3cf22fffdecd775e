package top.weldetix.coasterssimulatedextratypes.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;
import top.weldetix.coasterssimulatedextratypes.item.SupportStyleToolItem;

/**
 * Client to server: writes the support style chosen in SupportStyleScreen onto the server's tool
 * stack, in the keys SupportStyleToolItem reads.
 *
 * @param style         the anchor style; "none" clears the style and the name
 * @param anchorColor   the anchor colour; 0 removes it
 * @param girderColor   the girder colour; 0 removes it
 * @param matchSupportColor whether the girder follows the anchor colour
 */
public record C2SUpdateSupportToolPacket(String style, int anchorColor, int girderColor, boolean matchSupportColor)
        implements CustomPacketPayload {

    public static final Type<C2SUpdateSupportToolPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "update_support_tool"));

    public static final StreamCodec<ByteBuf, C2SUpdateSupportToolPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            C2SUpdateSupportToolPacket::style,
            ByteBufCodecs.VAR_INT,
            C2SUpdateSupportToolPacket::anchorColor,
            ByteBufCodecs.VAR_INT,
            C2SUpdateSupportToolPacket::girderColor,
            ByteBufCodecs.BOOL,
            C2SUpdateSupportToolPacket::matchSupportColor,
            C2SUpdateSupportToolPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(C2SUpdateSupportToolPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                ItemStack mainHand = serverPlayer.getMainHandItem();
                // A packet that arrives while the main hand holds anything else is dropped.
                if (!(mainHand.getItem() instanceof SupportStyleToolItem)) {
                    return;
                }

                CompoundTag tag = mainHand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                if (!"none".equalsIgnoreCase(payload.style())) {
                    tag.putString("AnchorStyle", payload.style());
                    mainHand.set(DataComponents.CUSTOM_NAME, Component.literal("§fAnchor Style - §a" + MyTrackModels.getAnchorStyleName(payload.style())));
                } else {
                    tag.remove("AnchorStyle");
                    mainHand.remove(DataComponents.CUSTOM_NAME);
                }

                if (payload.anchorColor() != 0) tag.putInt("AnchorColor", payload.anchorColor());
                else tag.remove("AnchorColor");

                if (payload.girderColor() != 0) tag.putInt("GirderColor", payload.girderColor());
                else tag.remove("GirderColor");

                tag.putBoolean("MatchSupportColor", payload.matchSupportColor());

                CustomData.set(DataComponents.CUSTOM_DATA, mainHand, tag);
            }
        });
    }
}
