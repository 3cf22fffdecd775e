/*
 * Listens on a Create redstone link frequency pair at the position the supplier reports. It keeps
 * the strongest signal as strength, from 0 to 15. bind joins or rejoins the network for a level
 * and two frequency stacks. The network handler then pushes updates through setReceivedStrength.
 * close leaves the network for good.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Objects;
import java.util.function.Supplier;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Receiver that joins a Create redstone link network and holds the strongest transmitted signal. */
public final class RedstoneLinkReceiver implements IRedstoneLinkable, DistanceIndependentLink, AutoCloseable {
    private final Supplier<BlockPos> position;
    private Level level;
    private Couple<RedstoneLinkNetworkHandler.Frequency> key;
    private int strength;
    private boolean closed;

    public RedstoneLinkReceiver(Supplier<BlockPos> position) { this.position = Objects.requireNonNull(position); }

    public void bind(Level next, ItemStack first, ItemStack second) {
        if (closed) throw new IllegalStateException("Receiver is closed");
        Couple<RedstoneLinkNetworkHandler.Frequency> nextKey = Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(first), RedstoneLinkNetworkHandler.Frequency.of(second));
        // Both stacks empty or no level means the receiver stays off the network.
        boolean bound = next != null && (!first.isEmpty() || !second.isEmpty());
        // When rebinding to the same level and frequencies while still in the network, nothing
        // happens, and the current strength is kept.
        if (level == next && Objects.equals(key, nextKey) && bound
                && Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, this).contains(this)) return;

        detach();
        // The key is stored even when unbound, so getNetworkKey reports the latest frequencies.
        key = nextKey;
        if (!bound) return;

        level = next;
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
        int signal = 0;
        // Seeds strength from alive transmitters already on the network, leaving out the receiver
        // itself.
        for (IRedstoneLinkable source : Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, this)) {
            if (source != this && source.isAlive()) signal = Math.max(signal, source.getTransmittedStrength());
        }
        setReceivedStrength(signal);
    }

    public int strength() { return strength; }
    /**
     * Always transmits 0, so the receiver never powers its own network.
     */
    @Override public int getTransmittedStrength() { return 0; }
    @Override public void setReceivedStrength(int signal) { strength = Mth.clamp(signal, 0, 15); }
    @Override public boolean isListening() { return level != null && !closed; }
    @Override public boolean isAlive() { return level != null && !closed; }
    @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
    @Override public BlockPos getLocation() { return position.get(); }

    @Override
    public void close() {
        // Calling close again does nothing, but bind after close throws.
        if (closed) return;
        detach();
        closed = true;
    }

    private void detach() {
        if (level != null) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
        level = null;
        strength = 0;
    }
}
