/*
 * Checks that a virtual wireless modem delivers a transmission only to modems on the same packet
 * network that have the channel open and are within reach, by queueing a modem_message event on
 * each attached computer. The recording Computer acts as the IComputerAccess and keeps every
 * queued event as an array with the event name first. The test also covers rejection of channels
 * outside 0-65535, the closing of channels on detach, and a transmit after close.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.network.PacketNetwork;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.WorkMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The virtual wireless modem that script sessions use for rednet. */
class VirtualWirelessModemTest {
    /** A computer that records the events queued for it. */
    static final class Computer implements IComputerAccess {
        private final int id;
        private final List<Object[]> events = new ArrayList<>();

        Computer(int id) {
            this.id = id;
        }

        List<Object[]> events() { return events; }
        @Override public String mount(String path, Mount mount, String drive) { return null; }
        @Override public String mountWritable(String path, WritableMount mount, String drive) { return null; }
        @Override public void unmount(String path) { }
        @Override public int getID() { return id; }
        /**
         * Puts the event name in front of its arguments so that each recorded event compares as
         * one list, e.g. ("modem_message", "back", 7, 9, "hello", 10.0).
         */
        @Override public void queueEvent(String event, Object... args) {
            Object[] all = new Object[args.length + 1];
            all[0] = event;
            System.arraycopy(args, 0, all, 1, args.length);
            events.add(all);
        }
        /**
         * This name appears in delivered events and in the sender ID, so computer 1 attached here
         * gives "1_back".
         */
        @Override public String getAttachmentName() { return "back"; }
        @Override public Map<String, IPeripheral> getAvailablePeripherals() { return Map.of(); }
        @Override public IPeripheral getAvailablePeripheral(String name) { return null; }
        @Override public WorkMonitor getMainThreadMonitor() { return null; }
    }

    @Test
    void deliversMessagesOnOpenChannelsWithinRange() throws LuaException {
        PacketNetwork network = PacketNetwork.create();
        ServerLevel level = new MinecraftServer().overworld();
        VirtualWirelessModem sender = new VirtualWirelessModem(network, 64);
        VirtualWirelessModem near = new VirtualWirelessModem(network, 64);
        // far is 100 blocks from the sender, beyond both the sender's 64 and its own 8, so it
        // receives nothing even with channel 7 open.
        VirtualWirelessModem far = new VirtualWirelessModem(network, 8);
        sender.position(level, Vec3.ZERO);
        near.position(level, new Vec3(10, 0, 0));
        far.position(level, new Vec3(100, 0, 0));
        Computer a = new Computer(1);
        Computer b = new Computer(2);
        Computer c = new Computer(3);
        sender.attach(a);
        near.attach(b);
        far.attach(c);
        near.open(7);
        far.open(7);
        sender.transmit(7, 9, "hello");
        // No modem has channel 8 open, so b's event count must stay at 1.
        sender.transmit(8, 9, "closed channel");
        assertEquals(1, b.events().size());
        // The event carries side, channel, reply channel, payload and distance; 10.0 is the
        // distance from the origin to (10, 0, 0).
        assertEquals(List.of("modem_message", "back", 7, 9, "hello", 10.0), List.of(b.events().getFirst()));
        assertTrue(c.events().isEmpty());
        assertEquals("1_back", sender.getSenderID());

        // 70000 is above the highest channel, 65535, so open throws before changing any state.
        assertEquals("Expected number in range 0-65535", assertThrows(LuaException.class, () -> near.open(70000)).getMessage());
        near.detach(b);
        // Detaching the computer leaves channel 7 closed, so the next transmit adds nothing to b.
        assertFalse(near.isOpen(7));
        sender.transmit(7, 9, "after detach");
        assertEquals(1, b.events().size());
        sender.close();
        sender.transmit(7, 9, "after close");
        assertTrue(c.events().isEmpty());
    }
}
