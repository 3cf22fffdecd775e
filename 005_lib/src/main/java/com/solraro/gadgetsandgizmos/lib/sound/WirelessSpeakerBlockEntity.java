/*
 * A block entity for a wireless speaker that registers itself with WirelessDevices each server
 * tick and mirrors the media state of its bound tablet to clients. It plays graph sounds by
 * sending spatial sound packets, tracking active playback ids so it can stop them all on removal.
 * Its device UUID moves between the block and its item through custom data. An optional peripheral
 * is loaded by reflection.
 */
package com.solraro.gadgetsandgizmos.lib.sound;

import com.solraro.gadgetsandgizmos.lib.device.WirelessDevices;
import com.solraro.gadgetsandgizmos.lib.graph.GraphSoundPlayback;
import com.solraro.gadgetsandgizmos.lib.media.MediaPlaybackState;
import com.solraro.gadgetsandgizmos.lib.media.MediaSources;
import com.solraro.gadgetsandgizmos.lib.media.WirelessMedia;
import com.solraro.gadgetsandgizmos.lib.network.SpatialSoundPayload;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public class WirelessSpeakerBlockEntity extends BlockEntity implements WirelessAudioOutput {
    public static final String ITEM_DATA = "gadgetsngizmos:wireless_device";

    /**
     * A random id is assigned at construction and later replaced by loadAdditional or restore when
     * a stored id exists.
     */
    private UUID deviceId = UUID.randomUUID();
    private UUID mediaSourceId;
    private MediaPlaybackState media = MediaPlaybackState.EMPTY;
    private Object peripheral;
    private boolean peripheralChecked;
    private final Set<String> sounds = new HashSet<>();

    public WirelessSpeakerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // The cast is unchecked, so callers must pass this entity's own type.
        super((BlockEntityType<WirelessSpeakerBlockEntity>) type, pos, state);
    }

    public UUID deviceId() {
        return deviceId;
    }

    /**
     * Returns null when the stack carries no stored Id.
     */
    public static UUID itemId(ItemStack stack) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(ITEM_DATA);
        return tag.hasUUID("Id") ? tag.getUUID("Id") : null;
    }

    public static UUID ensureItemId(ItemStack stack) {
        var existing = itemId(stack);
        if (existing != null) {
            return existing;
        }
        var created = UUID.randomUUID();
        writeItem(stack, created);
        return created;
    }

    /**
     * Copies the existing custom data first, so other keys survive and only the device entry is
     * replaced.
     */
    public static void writeItem(ItemStack stack, UUID id) {
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var device = new CompoundTag();
        device.putUUID("Id", id);
        tag.put(ITEM_DATA, device);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Without an id on the item, the speaker keeps the random id it was built with.
     */
    public void restore(ItemStack stack) {
        var id = itemId(stack);
        if (id != null) {
            deviceId = id;
        }
        setChanged();
    }

    public void tick() {
        if (level == null) return;
        // Clients only feed the synced media state and the world position into MediaSources, and
        // only while a disc is present.
        if (level.isClientSide) {
            if (mediaSourceId != null && media.discId() != null) {
                var position = WorldSpaces.toWorldPosition(this, worldPosition.getCenter());
                MediaSources.observe(mediaSourceId, media, position, false);
            }
            return;
        }
        var server = level.getServer();
        if (server == null) return;
        var devices = WirelessDevices.get(server);
        devices.observe(deviceId, this);
        var device = devices.device(deviceId);
        var source = device == null ? null : device.tabletId();
        // With no device record or no bound tablet, the state falls back to EMPTY.
        var next = source == null ? MediaPlaybackState.EMPTY : WirelessMedia.state(server, source);
        // A block update with flag 2 is sent only on change, pushing getUpdateTag's media fields
        // to clients.
        if (!Objects.equals(mediaSourceId, source) || !media.equals(next)) {
            mediaSourceId = source;
            media = next;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
        // The peripheral exists only after peripheral() has been called, so update runs only once
        // something has requested it.
        if (peripheral != null) {
            invokePeripheral("update");
        }
    }

    public Object peripheral() {
        // The flag ensures a single attempt, so after a failed load peripheral stays null and is
        // not retried.
        if (!peripheralChecked) {
            peripheralChecked = true;
            try {
                peripheral = Class.forName("com.solraro.gadgetsandgizmos.lib.compat.computercraft.ExternalSpeakerPeripheral")
                        .getConstructor(BlockEntity.class)
                        .newInstance(this);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // optional integration is not available
            }
        }
        return peripheral;
    }

    private void invokePeripheral(String method) {
        try {
            peripheral.getClass().getMethod(method).invoke(peripheral);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    @Override
    public void play(String playbackId, GraphSoundPlayback.Settings settings, boolean stop, boolean updateOnly) {
        var destination = SableLevelApi.serverLevel(level);
        if (destination == null) return;
        // Adding the speaker's device id keeps the packet id distinct per speaker for the same
        // playback.
        var id = playbackId + ":speaker:" + deviceId;
        // The sounds set records playback ids that are active here, so setRemoved can stop them.
        if (stop) sounds.remove(playbackId);
        else sounds.add(playbackId);
        var localPosition = worldPosition.getCenter();
        var position = WorldSpaces.toWorldPosition(this, localPosition);
        var packet = new SpatialSoundPayload(id, stop ? "" : settings.sound(),
                position.x, position.y, position.z, settings.volume(), settings.pitch(), settings.loop(), stop,
                WorldSpaces.containingId(this), localPosition.x, localPosition.y, localPosition.z, updateOnly);
        // Stops and updates go to the whole dimension so that every client who heard the start
        // receives them. Starts reach players within max(32, volume×16) blocks, so volume 3 gives
        // a radius of 48.
        if (stop || updateOnly) {
            PacketDistributor.sendToPlayersInDimension(destination, packet);
        } else {
            PacketDistributor.sendToPlayersNear(destination, null, position.x, position.y, position.z,
                    Math.max(32.0F, settings.volume() * 16.0F), packet);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            var stop = new GraphSoundPlayback.Settings("", false, 0, 0, 0, 0, 1, false);
            // The set is copied because play removes entries while the loop runs.
            for (var id : Set.copyOf(sounds)) play(id, stop, true, false);
            if (peripheral != null) invokePeripheral("stop");
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the device id is persisted to disk, and the media fields are rebuilt on the next
        // server tick.
        tag.putUUID("DeviceId", deviceId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("DeviceId")) deviceId = tag.getUUID("DeviceId");
        // On a disk load these keys are absent, so the fields reset to null and EMPTY. Client
        // syncs supply them through getUpdateTag.
        mediaSourceId = tag.hasUUID("MediaSourceId") ? tag.getUUID("MediaSourceId") : null;
        media = tag.contains("Media") ? MediaPlaybackState.fromTag(tag.getCompound("Media"))
                : MediaPlaybackState.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = super.getUpdateTag(registries);
        tag.putUUID("DeviceId", deviceId);
        tag.put("Media", media.toTag());
        if (mediaSourceId != null) tag.putUUID("MediaSourceId", mediaSourceId);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
