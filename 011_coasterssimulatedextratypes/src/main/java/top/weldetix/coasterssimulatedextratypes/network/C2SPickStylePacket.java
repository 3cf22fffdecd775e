/*
 * Handles a client request to copy the style of one coaster curve into the held coaster style
 * tool. The server looks up the anchor block entity at localPos and checks that the main-hand item
 * is a CoasterStyleToolItem. It then uses resolveTargetTag to choose which stored curve entry to
 * read. The style, colour and tie flags are copied into a copy of the item's custom data, which is
 * then written back and synced. An unstyled curve instead strips those keys and the custom name
 * from the item.
 */
package top.weldetix.coasterssimulatedextratypes.network;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;
import top.weldetix.coasterssimulatedextratypes.item.CoasterStyleToolItem;

/**
 * localPos is the anchor whose data is read, and remotePos identifies which of its curves to
 * sample.
 */
public record C2SPickStylePacket(BlockPos localPos, BlockPos remotePos) implements CustomPacketPayload {
    public static final Type<C2SPickStylePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "pick_style"));

    public static final StreamCodec<ByteBuf, C2SPickStylePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, C2SPickStylePacket::localPos,
            BlockPos.STREAM_CODEC, C2SPickStylePacket::remotePos,
            C2SPickStylePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Returns null only when rootTag is null. For example, with local 5 and remote 9 it returns
     * the first of the entries "5_9", "9_5" and "9" that exists. Failing that, it returns any
     * stored connection, and if there is no connections map or it is empty, it returns the root
     * itself.
     */
    private static CompoundTag resolveTargetTag(CompoundTag rootTag, BlockPos localPos, BlockPos remotePos) {
        if (rootTag == null) return null;

        if (rootTag.contains("CoasterConnections")) {
            CompoundTag connectionsMap = rootTag.getCompound("CoasterConnections");
            // Try "local_remote", then "remote_local", then just "remote" as connection keys
            if (localPos != null && remotePos != null) {
                String keyA = localPos.asLong() + "_" + remotePos.asLong();
                if (connectionsMap.contains(keyA)) return connectionsMap.getCompound(keyA);

                String keyB = remotePos.asLong() + "_" + localPos.asLong();
                if (connectionsMap.contains(keyB)) return connectionsMap.getCompound(keyB);

                String singleKey = remotePos.asLong() + "";
                if (connectionsMap.contains(singleKey)) return connectionsMap.getCompound(singleKey);
            }
            // Fall back to the first stored connection
            if (!connectionsMap.isEmpty()) {
                // This returns on the first key the key set yields, so the loop never runs more
                // than once.
                for (String key : connectionsMap.getAllKeys()) {
                    return connectionsMap.getCompound(key);
                }
            }
        }
        // When there is no connections map, style keys are read straight from the anchor's data.
        return rootTag;
    }

    public static void handle(final C2SPickStylePacket payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;

            // The block entity must be a coaster anchor. Otherwise the request does nothing.
            BlockEntity be = player.level().getBlockEntity(payload.localPos());
            if (!(be instanceof CoasterAnchorpointBlockEntity anchor)) return;

            ItemStack mainHand = player.getMainHandItem();
            if (!(mainHand.getItem() instanceof CoasterStyleToolItem)) return;

            CompoundTag rootTag = anchor.getPersistentData();
            CompoundTag targetTag = resolveTargetTag(rootTag, payload.localPos(), payload.remotePos());

            // This guards against a null from resolveTargetTag before any tag is read.
            if (targetTag == null) return;

            // The data is copied so that it can be edited, and the changes take effect only
            // through CustomData.set below.
            CompoundTag itemTag = mainHand.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

            // A missing key reads as "". If neither style key exists, the style is empty and the
            // else branch clears the tool.
            String style = targetTag.contains("Style") ? targetTag.getString("Style") : targetTag.getString("CoasterStyle");
            int beamColor = targetTag.contains("BeamColor") ? targetTag.getInt("BeamColor") : targetTag.getInt("CoasterBeamColor");
            int railColor = targetTag.contains("RailColor") ? targetTag.getInt("RailColor") : targetTag.getInt("CoasterRailColor");
            // Ties default to the beam colour and the second rail to the first. For example,
            // BeamColor 4 with no TieColor gives a tie colour of 4.
            int tieColor = targetTag.contains("TieColor") ? targetTag.getInt("TieColor") : beamColor;
            int rail2Color = targetTag.contains("Rail2Color") ? targetTag.getInt("Rail2Color") : railColor;
            boolean useTieSkip = targetTag.contains("UseTieSkip") ? targetTag.getBoolean("UseTieSkip") : false;
            boolean useReverseTieDir = targetTag.contains("UseReverseTieDir") ? targetTag.getBoolean("UseReverseTieDir") : false;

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
                // Every style key and the custom name are removed, so no value from an earlier
                // pick survives. This handler writes no MatchBaseColor key in either branch.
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
            
            // The edited tag is stored back on the stack, and broadcastChanges pushes the changed
            // stack to the client.
            CustomData.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, mainHand, itemTag);
            player.containerMenu.broadcastChanges();
            player.displayClientMessage(Component.literal("§aPicked style from curve connection!"), true);
        });
    }
}
