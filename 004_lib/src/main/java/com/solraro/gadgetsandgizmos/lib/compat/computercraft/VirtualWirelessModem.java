/*
 * Gives attached computers a wireless modem with no block behind it. It joins the given packet
 * network as a receiver while at least one computer is attached. It sends Lua transmissions to
 * receivers within range in the same dimension, and turns packets on open channels into
 * modem_message events. The owner must call position first, because transmit sends nothing while
 * the level is null. Closing is permanent.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketNetwork;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.api.network.PacketSender;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Computer peripheral backed directly by a CC:Tweaked packet network. */
public final class VirtualWirelessModem implements IPeripheral, PacketSender, PacketReceiver, AutoCloseable {
    private final PacketNetwork network;
    private final double range;
    /**
     * Open channels, capped at 128 distinct values and emptied whenever the last computer detaches
     * or the modem closes.
     */
    private final Set<Integer> channels = new HashSet<>();
    private final Set<IComputerAccess> computers = new HashSet<>();
    private volatile Level level;
    private volatile Vec3 position = Vec3.ZERO;
    /**
     * Once close sets this, attach and open stop adding state, and nothing clears it again.
     */
    private boolean closed;

    public VirtualWirelessModem(PacketNetwork network, double range) {
        if (!Double.isFinite(range) || range < 0.0)
            throw new IllegalArgumentException("Invalid modem range");
        this.network = Objects.requireNonNull(network);
        this.range = range;
    }

    public void position(Level level, Vec3 position) {
        this.level = level;
        this.position = position;
    }

    public Level getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public double getRange() { return range; }
    public boolean isInterdimensional() { return false; }
    @Override public String getType() { return "modem"; }
    @Override public boolean equals(IPeripheral other) { return other == this; }

    @Override
    public synchronized void attach(IComputerAccess computer) {
        if (closed) return;
        // Registers with the network only for the first distinct computer, so attaching the same
        // computer twice adds nothing.
        if (computers.add(computer) && computers.size() == 1) network.addReceiver(this);
    }

    @Override
    public synchronized void detach(IComputerAccess computer) {
        computers.remove(computer);
        // The last detach unregisters the modem and forgets its channels, so a later attach starts
        // with every channel closed.
        if (computers.isEmpty()) {
            network.removeReceiver(this);
            channels.clear();
        }
    }

    @Override
    public synchronized String getSenderID() {
        // With exactly one computer the ID is its computer ID and attachment name joined by an
        // underscore, for example 3_left. With no computer or several, a fixed ID is used.
        if (computers.size() != 1) return "virtual_modem";
        IComputerAccess computer = computers.iterator().next();
        return computer.getID() + "_" + computer.getAttachmentName();
    }

    @LuaFunction
    public synchronized void open(int channel) throws LuaException {
        check(channel);
        // Reopening a channel that is already open passes even at the limit; only a 129th distinct
        // channel fails.
        if (!channels.contains(channel) && channels.size() >= 128)
            throw new LuaException("Too many open channels");
        if (!closed) channels.add(channel);
    }

    @LuaFunction public synchronized boolean isOpen(int channel) throws LuaException {
        check(channel);
        return channels.contains(channel);
    }

    @LuaFunction public synchronized void close(int channel) throws LuaException {
        check(channel);
        channels.remove(channel);
    }

    @LuaFunction public synchronized void closeAll() {
        channels.clear();
    }

    @LuaFunction public boolean isWireless() { return true; }

    @LuaFunction
    public void transmit(int channel, int replyChannel, Object payload) throws LuaException {
        check(channel);
        check(replyChannel);
        // Both channels are checked before this, so a bad channel raises an error even when
        // nothing would be sent. The send itself runs outside the lock.
        synchronized (this) {
            if (closed || computers.isEmpty() || level == null) return;
        }
        Packet packet = new Packet(channel, replyChannel, payload, this);
        network.transmitSameDimension(packet, range);
    }

    @Override
    public synchronized void receiveSameDimension(Packet packet, double distance) {
        // Drops the modem's own packets and anything on a channel that is not open. Each attached
        // computer gets the event with its own attachment name and the reported distance.
        if (closed || packet.sender() == this || !channels.contains(packet.channel())) return;
        for (IComputerAccess computer : computers) {
            computer.queueEvent("modem_message", computer.getAttachmentName(), packet.channel(),
                packet.replyChannel(), packet.payload(), distance);
        }
    }

    @Override public void receiveDifferentDimension(Packet packet) {}

    @Override
    public synchronized void close() {
        closed = true;
        network.removeReceiver(this);
        computers.clear();
        channels.clear();
    }

    private static void check(int channel) throws LuaException {
        // Both bounds are inclusive.
        if (channel < 0 || channel > 65535)
            throw new LuaException("Expected number in range 0-65535");
    }
}
