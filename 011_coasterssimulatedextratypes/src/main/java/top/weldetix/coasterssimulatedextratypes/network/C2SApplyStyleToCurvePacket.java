/*
 * Handles a client request to style or sample a coaster track curve at an anchor point, using the
 * coaster style tool in the player's main hand. Before it does anything, the server checks that
 * the player holds the tool, that the block is loaded and that it is a coaster anchor. Alt reads
 * the style of one curve into the held item's custom data. Shift passes the item's stored style to
 * the tool's chain apply. With neither key, it applies the style to the single curve picked by the
 * remote position. getTargetTag is shared with the Alt path to find which stored curve entry to
 * read.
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
import top.weldetix.coasterssimulatedextratypes.item.CoasterStyleToolItem;

/**
 * targetPos is the anchor that was clicked, and remotePos is the far end of the curve, which is
 * used to pick one connection entry. isAlt is checked before isShift, so a packet with both flags
 * set is handled as a pick.
 */
public record C2SApplyStyleToCurvePacket(BlockPos targetPos, BlockPos remotePos, boolean isShift, boolean isAlt) implements CustomPacketPayload {
    public static final Type<C2SApplyStyleToCurvePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "apply_style_to_curve"));
    /**
     * Fields are encoded in the listed order and decoded back through the canonical constructor,
     * so this order must match on client and server.
     */
    public static final StreamCodec<ByteBuf, C2SApplyStyleToCurvePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, C2SApplyStyleToCurvePacket::targetPos,
            BlockPos.STREAM_CODEC, C2SApplyStyleToCurvePacket::remotePos,
            ByteBufCodecs.BOOL, C2SApplyStyleToCurvePacket::isShift,
            ByteBufCodecs.BOOL, C2SApplyStyleToCurvePacket::isAlt,
            C2SApplyStyleToCurvePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Returns the compound to read style keys from, and never returns null. For example, if
     * lPos.asLong() is 5 and rPos.asLong() is 9, it tries the keys "5_9", "9_5" and "9" in
     * CoasterConnections in that order. If none exists, or either position is null, it takes any
     * stored entry, and if there is no map or the map is empty it returns rootTag itself.
     */
    public static CompoundTag getTargetTag(CompoundTag rootTag, BlockPos lPos, BlockPos rPos) {
        CompoundTag targetTag = null;
        if (rootTag.contains("CoasterConnections")) {
            CompoundTag connectionsMap = rootTag.getCompound("CoasterConnections");
            // Try "local_remote", then "remote_local", then just "remote" as connection keys
            if (lPos != null && rPos != null) {
                String keyA = lPos.asLong() + "_" + rPos.asLong();
                if (connectionsMap.contains(keyA)) {
                    targetTag = connectionsMap.getCompound(keyA);
                } else {
                    String keyB = rPos.asLong() + "_" + lPos.asLong();
                    if (connectionsMap.contains(keyB)) {
                        targetTag = connectionsMap.getCompound(keyB);
                    } else {
                        String singleKey = "" + rPos.asLong();
                        if (connectionsMap.contains(singleKey)) {
                            targetTag = connectionsMap.getCompound(singleKey);
                        }
                    }
                }
            }
            // Fall back to the first stored connection
            if (targetTag == null && !connectionsMap.isEmpty()) {
                // The loop only takes the first key the key set yields and then breaks, so which
                // entry is picked depends on that set's iteration order.
                for (String key : connectionsMap.getAllKeys()) {
                    targetTag = connectionsMap.getCompound(key);
                    break;
                }
            }
        }
        // Returning the root lets style keys stored directly on the anchor, with no connections
        // map, still be read.
        if (targetTag == null) {
            targetTag = rootTag;
        }
        return targetTag;
    }

    public static void handle(final C2SApplyStyleToCurvePacket payload, final IPayloadContext context) {
        // The work is queued onto the main server thread, so that the world, the block entity and
        // the inventory are not touched from the network thread.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;

            ItemStack mainHand = player.getMainHandItem();
            Item heldItem = mainHand.getItem();
            if (!(heldItem instanceof CoasterStyleToolItem tool)) return;

            if (!player.level().isLoaded(payload.targetPos())) return;
            // Placing and clearing a style requires mayInteract at the target. Alt only reads the
            // anchor and writes to the player's own item, so that check is skipped for it.
            if (!payload.isAlt() && !player.mayInteract(player.level(), payload.targetPos())) return;
            BlockEntity be = player.level().getBlockEntity(payload.targetPos());
            if (!(be instanceof CoasterAnchorpointBlockEntity anchor)) return;

            // copyTag gives a mutable copy of the item's custom data. Edits made to it take effect
            // only when it is written back with CustomData.set.
            CompoundTag itemTag = mainHand.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

            if (payload.isAlt()) {
                CompoundTag rootTag = anchor.getPersistentData();
                BlockPos lPos = payload.targetPos();
                BlockPos rPos = payload.remotePos();
                CompoundTag targetTag = getTargetTag(rootTag, lPos, rPos);

                // Each value prefers the short key, then the Coaster-prefixed key. An empty style
                // means the curve has none.
                String style = targetTag.contains("Style") ? targetTag.getString("Style") : (targetTag.contains("CoasterStyle") ? targetTag.getString("CoasterStyle") : "");
                // getInt returns 0 for a missing key, so a curve with neither BeamColor nor
                // CoasterBeamColor yields a beam colour of 0. Tie colour then falls back to the
                // beam colour, and Rail2 falls back to the rail colour.
                int beamColor = targetTag.contains("BeamColor") ? targetTag.getInt("BeamColor") : targetTag.getInt("CoasterBeamColor");
                int railColor = targetTag.contains("RailColor") ? targetTag.getInt("RailColor") : targetTag.getInt("CoasterRailColor");
                int tieColor = targetTag.contains("TieColor") ? targetTag.getInt("TieColor") : beamColor;
                int rail2Color = targetTag.contains("Rail2Color") ? targetTag.getInt("Rail2Color") : railColor;
                boolean useTieSkip = targetTag.contains("UseTieSkip") ? targetTag.getBoolean("UseTieSkip") : false;
                boolean useReverseTieDir = targetTag.contains("UseReverseTieDir") ? targetTag.getBoolean("UseReverseTieDir") : false;

                // This is true whenever beam and rail match. For example, two missing colours give
                // 0 == 0, which is true.
                boolean matchBase = (beamColor == railColor);

                if (!style.isEmpty()) {
                    itemTag.putString("Style", style);
                    itemTag.putString("CoasterStyle", style);
                    String styleName = MyTrackModels.getCoasterStyleName(style);
                    mainHand.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("§fCoaster Style - §a" + styleName));
                    itemTag.putInt("BeamColor", beamColor);
                    itemTag.putInt("CoasterBeamColor", beamColor);
                    itemTag.putInt("RailColor", railColor);
                    itemTag.putInt("CoasterRailColor", railColor);
                    itemTag.putInt("TieColor", tieColor);
                    itemTag.putInt("Rail2Color", rail2Color);
                    itemTag.putBoolean("UseTieSkip", useTieSkip);
                    itemTag.putBoolean("UseReverseTieDir", useReverseTieDir);
                } else {
                    // An unstyled curve clears every style key and the custom name, so the tool is
                    // reset rather than keeping an older style.
                    itemTag.remove("Style");
                    itemTag.remove("CoasterStyle");
                    mainHand.remove(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
                    itemTag.remove("BeamColor");
                    itemTag.remove("CoasterBeamColor");
                    itemTag.remove("RailColor");
                    itemTag.remove("CoasterRailColor");
                    itemTag.remove("TieColor");
                    itemTag.remove("Rail2Color");
                    itemTag.remove("UseTieSkip");
                    itemTag.remove("UseReverseTieDir");
                }
                // MatchBaseColor is written in both branches, so it is set even after a clear.
                itemTag.putBoolean("MatchBaseColor", matchBase);
                CustomData.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, mainHand, itemTag);

                // This sends the changed held stack to the client so that its new name and data
                // show at once.
                player.containerMenu.broadcastChanges();
                player.displayClientMessage(Component.literal("§aPicked style from target curve!"), true);

            } else if (payload.isShift()) {
                // applyChain returns the number of anchors it changed, and that number is shown to
                // the player.
                int count = tool.applyChain(player.level(), payload.targetPos(), itemTag);
                player.displayClientMessage(Component.literal("§aApplied style to " + count + " connected anchor points!"), true);
            } else {
                tool.applyToAnchor(player.level(), payload.targetPos(), anchor, itemTag, payload.remotePos());
                // getString returns "" for a missing key. A tool with no style, or one set to
                // "none", is therefore reported as having cleared the curve.
                String style = itemTag.contains("Style") ? itemTag.getString("Style") : itemTag.getString("CoasterStyle");
                if (style.isEmpty() || "none".equalsIgnoreCase(style)) {
                    player.displayClientMessage(Component.literal("§aCleared coaster style! Reverted curve to default."), true);
                } else {
                    String styleName = MyTrackModels.getCoasterStyleName(style);
                    player.displayClientMessage(Component.literal("§aApplied coaster style: " + styleName), true);
                }
            }
        });
    }
}
