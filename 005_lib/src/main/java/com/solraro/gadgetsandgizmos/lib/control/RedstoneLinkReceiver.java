/*
 * Listens on a redstone link network for the frequency pair given by two item stacks, and never
 * transmits. bind joins the network and seeds strength with the strongest signal among its live
 * members. Later values arrive through setReceivedStrength, clamped to 0..15. Rebinding leaves the
 * old network first, and close leaves it for good.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Create frequency receiver that listens on a redstone link network. */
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
        boolean bound = next != null && (!first.isEmpty() || !second.isEmpty());
        // Same level, same frequencies and still a member means nothing changes, so repeated binds
        // keep the current strength.
        if (level == next && Objects.equals(key, nextKey) && bound) {
            Set<IRedstoneLinkable> network = Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, this);
            if (network.contains(this)) return;
        }
        // detach runs before key is replaced, so removal happens while getNetworkKey still returns
        // the old frequency pair.
        detach();
        key = nextKey;
        // A null level or two empty stacks leave the receiver detached with strength 0, but the
        // new key is kept.
        if (!bound) return;
        level = next;
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
        int signal = 0;
        // With other live members transmitting 4 and 11, the starting strength is 11; this
        // receiver itself is skipped.
        for (IRedstoneLinkable source : Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, this))
            if (source != this && source.isAlive()) signal = Math.max(signal, source.getTransmittedStrength());
        setReceivedStrength(signal);
    }

    public int strength() { return strength; }
    /**
     * Always 0, so this receiver never contributes signal to others on its frequency.
     */
    @Override public int getTransmittedStrength() { return 0; }
    public void setReceivedStrength(int signal) { strength = Mth.clamp(signal, 0, 15); }
    public boolean isListening() { return level != null && !closed; }
    @Override public boolean isAlive() { return level != null && !closed; }
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
    @Override public BlockPos getLocation() { return position.get(); }

    @Override public void close() {
        // Repeated calls do nothing, and once closed, bind throws.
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
