/*
 * Carries a coaster style tool's settings from client to server and applies them to the item the
 * player holds. The record holds a style id, four colour ints and an extras tag; STREAM_CODEC puts
 * them on the wire in that order, and TYPE identifies the payload. On receipt, handle moves to the
 * server thread, checks that the main-hand item is the coaster style tool, rewrites its custom
 * data, and then sets or clears its display name. A non-empty style writes the style, the colours
 * and two flags from extras, while an empty style removes them all.
 */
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;
import top.weldetix.coasterssimulatedextratypes.item.CoasterStyleToolItem;

/**
 * 客户端 → 服务端：将新的 CoasterStyle 设置写入服务端物品堆栈。
 *
 * <p>通过此数据包，服务端能够知道玩家选择的轨道样式、颜色和额外设置。
 *
 * @param style    样式 ID，若为空字符串则清除样式及颜色设置
 * @param beamColor 主梁颜色
 * @param railColor 轨道颜色
 * @param tieColor  枕木颜色
 * @param rail2Color 第二轨道颜色
 * @param extras    额外数据（如 UseTieSkip、UseReverseTieDir 等布尔设置）
 */
public record C2SUpdateCoasterToolPacket(
        String style,
        int beamColor, int railColor, int tieColor, int rail2Color,
        CompoundTag extras
) implements CustomPacketPayload {

    /**
     * Client and server must register the payload under this same id, or it is not routed to
     * handle.
     */
    public static final Type<C2SUpdateCoasterToolPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "update_coaster_tool"));

    /**
     * Fields are encoded and decoded in this fixed order (string, four var-ints, compound tag),
     * which must match the constructor's parameter order.
     */
    public static final StreamCodec<ByteBuf, C2SUpdateCoasterToolPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            C2SUpdateCoasterToolPacket::style,
            ByteBufCodecs.VAR_INT,
            C2SUpdateCoasterToolPacket::beamColor,
            ByteBufCodecs.VAR_INT,
            C2SUpdateCoasterToolPacket::railColor,
            ByteBufCodecs.VAR_INT,
            C2SUpdateCoasterToolPacket::tieColor,
            ByteBufCodecs.VAR_INT,
            C2SUpdateCoasterToolPacket::rail2Color,
            ByteBufCodecs.COMPOUND_TAG,
            C2SUpdateCoasterToolPacket::extras,
            C2SUpdateCoasterToolPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * 服务端处理器：将客户端发送的新设置写入玩家手持物品。
     *
     * @param payload 客户端发送的设置
     * @param context 网络处理上下文
     */
    public static void handle(C2SUpdateCoasterToolPacket payload, IPayloadContext context) {
        // The handler is invoked off the main thread, so item edits are queued to run on the
        // server thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                ItemStack mainHand = serverPlayer.getMainHandItem();
                // Packets sent while holding any other item are dropped, so only the tool's own
                // data is ever changed.
                if (!(mainHand.getItem() instanceof CoasterStyleToolItem)) {
                    return;
                }

                // Edits go into a copy of the tag and reach the stack only when it is written back
                // below.
                CompoundTag tag = mainHand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                String style = payload.style() != null ? payload.style() : "";

                // 同时写入两套键名（Style/RailColor 与 CoasterStyle/CoasterRailColor）
                if (!payload.style().isEmpty()) {
                    tag.putString("Style", payload.style());
                    tag.putString("CoasterStyle", payload.style());
                } else {
                    tag.remove("Style");
                    tag.remove("CoasterStyle");
                }

                int beamColor = payload.beamColor();
                int railColor = payload.railColor();
                int tieColor = payload.tieColor();
                int rail2Color = payload.rail2Color();

                // Each colour and flag is stored under its own key, plus a Coaster-prefixed
                // duplicate for beam and rail, so readers of either key set find the values.
                if (!style.isEmpty()) {
                    tag.putInt("BeamColor", beamColor);
                    tag.putInt("CoasterBeamColor", beamColor);
                    tag.putInt("RailColor", railColor);
                    tag.putInt("CoasterRailColor", railColor);
                    tag.putInt("TieColor", tieColor);
                    tag.putInt("Rail2Color", rail2Color);

                    CompoundTag extras = payload.extras();
                    // A flag missing from extras is written as false rather than being left at its
                    // previous value.
                    tag.putBoolean("UseTieSkip", extras.contains("UseTieSkip") ? extras.getBoolean("UseTieSkip") : false);
                    tag.putBoolean("UseReverseTieDir", extras.contains("UseReverseTieDir") ? extras.getBoolean("UseReverseTieDir") : false);
                } else {
                    tag.remove("BeamColor");
                    tag.remove("CoasterBeamColor");
                    tag.remove("RailColor");
                    tag.remove("CoasterRailColor");
                    tag.remove("TieColor");
                    tag.remove("Rail2Color");
                    tag.remove("UseTieSkip");
                    tag.remove("UseReverseTieDir");
                }
                // This is written even when the style is cleared; for example, beam 0xFF0000 and
                // rail 0xFF0000 give true, and beam 0 with rail 1 give false.
                tag.putBoolean("MatchBaseColor", beamColor == railColor);

                // The updated copy replaces the stack's custom data as a whole.
                CustomData.set(DataComponents.CUSTOM_DATA, mainHand, tag);

                // The display name uses the resolved style name, so clearing the style also
                // removes the custom name.
                if (!payload.style().isEmpty()) {
                    String styleName = MyTrackModels.getCoasterStyleName(payload.style());
                    mainHand.set(DataComponents.CUSTOM_NAME, Component.literal("§fCoaster Style - §a" + styleName));
                } else {
                    mainHand.remove(DataComponents.CUSTOM_NAME);
                }
            }
        });
    }
}
