/*
 * Wireless channel that is refreshed against a frequency binding, can send and read a signal, and
 * can be unregistered.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.level.Level;

/** Compatibility-backed wireless link used by computation parts. */
public interface WirelessSignalLink {
    void refresh(Level level, FrequencyBinding binding);
    void unregister();
    boolean registered();
    int signal(Level level);
    void transmit(int signal);
    void update();
}
