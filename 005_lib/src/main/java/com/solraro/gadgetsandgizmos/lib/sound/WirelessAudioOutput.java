package com.solraro.gadgetsandgizmos.lib.sound;

import com.solraro.gadgetsandgizmos.lib.graph.GraphSoundPlayback;

/**
 * Receives start, stop and update commands for one playback id.
 */
public interface WirelessAudioOutput {
    void play(String playbackId, GraphSoundPlayback.Settings settings, boolean stop, boolean updateOnly);
}
