/*
 * Wraps a receiving WirelessSignalLink: bind() points it at a frequency pair, incoming values
 * update strength, and close() detaches it for good.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Standalone receive-only frequency endpoint. */
public final class WirelessSignalReceiver implements AutoCloseable {
    private final FrequencyBinding binding = new FrequencyBinding("receiver");
    private final WirelessSignalLink link;
    private int strength;
    private boolean closed;

    public WirelessSignalReceiver(Supplier<BlockPos> position) {
        // The link sees the receiver as active until close(), and it reports received values by
        // writing strength directly.
        this.link = WirelessSignals.create(true, () -> !closed, position, value -> strength = value);
    }

    public void bind(Level level, ItemStack mainFrequency, ItemStack subfrequency) {
        if (closed) throw new IllegalStateException("Receiver is closed");
        binding.set(mainFrequency, subfrequency);
        // Without a level, or when the binding is unbound, the link is unregistered and strength
        // reads 0; otherwise the current signal is read at once instead of waiting for a callback.
        if (level != null && binding.isBound()) {
            link.refresh(level, binding);
            this.strength = link.signal(level);
        } else {
            link.unregister();
            this.strength = 0;
        }
    }

    public int strength() { return strength; }

    @Override
    public void close() {
        if (closed) return;
        link.unregister();
        strength = 0;
        closed = true;
    }
}
