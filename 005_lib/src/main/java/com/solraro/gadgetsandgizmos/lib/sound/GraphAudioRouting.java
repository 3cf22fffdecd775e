/*
 * Routes a graph program's sound nodes to the wireless audio outputs chosen for each node, and
 * remembers per node which outputs are playing and with which settings. Each send works out the
 * new output set, stops outputs that dropped out, and then starts or updates the rest. Stop ends
 * every output for a node and clears its state.
 */
package com.solraro.gadgetsandgizmos.lib.sound;

import com.solraro.gadgetsandgizmos.lib.device.WirelessDevices;
import com.solraro.gadgetsandgizmos.lib.graph.GraphSoundPlayback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

public final class GraphAudioRouting {
    public static final String TARGETS = "AudioTargets";

    private final Map<String, Map<UUID, WirelessAudioOutput>> playing = new HashMap<>();
    private final Map<String, GraphSoundPlayback.Settings> controls = new HashMap<>();

    /**
     * The host counts as included when no target list is stored at all, or when the list holds the
     * literal entry "acc".
     */
    public static boolean includesHost(CompoundTag data) {
        return !data.contains(TARGETS) || data.getList(TARGETS, Tag.TAG_STRING)
                .stream().anyMatch(tag -> tag.getAsString().equals("acc"));
    }

    public void send(MinecraftServer server, String program, String nodeId, CompoundTag data,
                     GraphSoundPlayback.Settings settings, boolean updateOnly) {
        // Only devices bound to this program, selected by UUID string and currently loaded as
        // audio outputs, end up in next.
        WirelessDevices devices = WirelessDevices.get(server);
        var selected = new HashSet<String>();
        data.getList(TARGETS, Tag.TAG_STRING).forEach(tag -> selected.add(tag.getAsString()));
        var next = new LinkedHashMap<UUID, WirelessAudioOutput>();
        for (var device : devices.forHost(program)) {
            if (selected.contains(device.id().toString())
                    && devices.loaded(device.id()) instanceof WirelessAudioOutput output) {
                next.put(device.id(), output);
            }
        }
        var previous = playing.getOrDefault(nodeId, Map.of());
        // put returns the previous settings, or null on the first send. In both cases equals
        // yields false, so control is true whenever the settings changed or are new.
        var control = !settings.equals(controls.put(nodeId, settings));
        var playbackId = program + ":" + nodeId;
        // An output is stopped when it is missing from next, or when its id now maps to a
        // different object.
        previous.forEach((id, output) -> {
            if (next.get(id) != output) output.play(playbackId, settings, true, false);
        });
        next.forEach((id, output) -> {
            var added = previous.get(id) != output;
            // In update-only mode, an output that was already playing only gets an update packet,
            // and only if the settings changed. A new output gets a full start only when the sound
            // loops. For example, a new speaker with loop=false receives nothing.
            if (updateOnly && (!added || !settings.loop())) {
                if (control && !added) output.play(playbackId, settings, false, true);
            } else {
                output.play(playbackId, settings, false, false);
            }
        });
        playing.put(nodeId, next);
    }

    public void stop(String program, String nodeId) {
        var outputs = playing.remove(nodeId);
        var settings = controls.remove(nodeId);
        // Both maps were cleared above, so a second stop for the same node does nothing.
        if (outputs == null || settings == null) return;
        outputs.values().forEach(output ->
                output.play(program + ":" + nodeId, settings, true, false));
    }
}
