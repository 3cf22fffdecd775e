/*
 * Handles a client request to sample or apply an anchor support style with the support style tool
 * held in the main hand. The server checks reach, the held tool and that the target is a coaster
 * anchor. For non-Alt requests it also checks build and interaction permission. Alt copies the
 * anchor's style and colours into the item's custom data and renames the item. Shift applies the
 * item's stored style along the connected chain, and with neither key it applies the style to the
 * one anchor.
 */
package top.weldetix.coasterssimulatedextratypes.network;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;
import top.weldetix.coasterssimulatedextratypes.item.SupportStyleToolItem;

/**
 * Alt is checked before Shift, so if both flags are set the request is handled as a pick.
 */
public record C2SApplySupportStylePacket(BlockPos targetPos, boolean isShift, boolean isAlt) implements CustomPacketPayload {
    public static final Type<C2SApplySupportStylePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "apply_support_style"));
    public static final StreamCodec<ByteBuf, C2SApplySupportStylePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, C2SApplySupportStylePacket::targetPos,
            ByteBufCodecs.BOOL, C2SApplySupportStylePacket::isShift,
            ByteBufCodecs.BOOL, C2SApplySupportStylePacket::isAlt,
            C2SApplySupportStylePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final C2SApplySupportStylePacket payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;

            ItemStack mainHand = player.getMainHandItem();
            Item heldItem = mainHand.getItem();
            if (!(heldItem instanceof SupportStyleToolItem tool)) return;

            // The target must be within the player's block interaction range plus 1.0 block of
            // slack.
            if (!player.canInteractWithBlock(payload.targetPos(), 1.0)) return;
            // Picking only reads the anchor, so only applying requires mayBuild and mayInteract.
            if (!payload.isAlt() && (!player.mayBuild() || !player.mayInteract(player.serverLevel(), payload.targetPos()))) return;

            BlockEntity be = player.level().getBlockEntity(payload.targetPos());
            if (!(be instanceof CoasterAnchorpointBlockEntity anchor)) return;

            CompoundTag itemTag = mainHand.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

            if (payload.isAlt()) {
                CompoundTag rootTag = anchor.getPersistentData();
                // Settings are read from the AnchorStyleConfig sub-compound if it is present, and
                // from the root data otherwise.
                if (rootTag.contains("AnchorStyleConfig")) {
                    rootTag = rootTag.getCompound("AnchorStyleConfig");
                }
                String style = "none";
                if (rootTag != null) {
                    // A Hidden or Invisible flag wins over any stored name. After that,
                    // AnchorStyle is preferred over GirderStyle, and "none" is kept if neither is
                    // set.
                    if (rootTag.getBoolean("Hidden") || rootTag.getBoolean("Invisible")) {
                        style = "invisible";
                    } else if (rootTag.contains("AnchorStyle")) {
                        style = rootTag.getString("AnchorStyle");
                    } else if (rootTag.contains("GirderStyle")) {
                        style = rootTag.getString("GirderStyle");
                    }
                }
                // A missing AnchorColor reads as 0, and a missing GirderColor copies the anchor
                // colour.
                int anchorColor = rootTag.contains("AnchorColor") ? rootTag.getInt("AnchorColor") : 0;
                int girderColor = rootTag.contains("GirderColor") ? rootTag.getInt("GirderColor") : anchorColor;

                // The result is true when there is no girder colour, or when both colours are
                // equal and non-zero. For example, anchor 0 with girder 0 gives true, anchor 7
                // with girder 7 gives true, and anchor 0 with girder 7 gives false.
                boolean matchSupport = (girderColor == 0) || (anchorColor != 0 && anchorColor == girderColor);

                if (!"none".equalsIgnoreCase(style)) {
                    itemTag.putString("AnchorStyle", style);
                    String styleName = MyTrackModels.getAnchorStyleName(style);
                    mainHand.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("§fAnchor Style - §a" + styleName));
                } else {
                    itemTag.remove("AnchorStyle");
                    mainHand.remove(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
                }

                // A colour of 0 is removed from the item rather than stored.
                if (anchorColor != 0) itemTag.putInt("AnchorColor", anchorColor);
                else itemTag.remove("AnchorColor");

                if (girderColor != 0) itemTag.putInt("GirderColor", girderColor);
                else itemTag.remove("GirderColor");

                itemTag.putBoolean("MatchSupportColor", matchSupport);

                CustomData.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, mainHand, itemTag);
                player.containerMenu.broadcastChanges();
                player.displayClientMessage(Component.literal("§aPicked anchor style from anchor!"), true);
            } else if (payload.isShift()) {
                // applyChain returns how many anchors it changed, and that number goes into the
                // message.
                int count = tool.applyChain(player.level(), payload.targetPos(), itemTag);
                player.displayClientMessage(Component.literal("§aApplied anchor style to " + count + " connected anchors!"), true);
            } else {
                // Unlike the curve tool, this is applied to the anchor itself, with no remote
                // position.
                tool.applyToAnchor(player.level(), payload.targetPos(), anchor, itemTag);
                player.displayClientMessage(Component.literal("§aApplied anchor style!"), true);
            }
        });
    }
}
