// Stand-in for Create: the networks of redstone links, written from this project's calls; not the real API.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkNetworkHandler {
    /**
     * Uses a fixed range of 256 blocks in this stub, unlike Create, which reads the link range
     * from its server config.
     */
    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        return from == to || from.getLocation().closerThan(to.getLocation(), 256);
    }

    /** One frequency item (its item and components; the empty stack is a frequency too). */
    public static final class Frequency {
        public static final Frequency EMPTY = new Frequency(net.minecraft.world.item.ItemStack.EMPTY);
        private final net.minecraft.world.item.ItemStack stack;

        private Frequency(net.minecraft.world.item.ItemStack stack) {
            this.stack = stack;
        }

        public static Frequency of(net.minecraft.world.item.ItemStack stack) {
            return stack == null || stack.isEmpty() ? EMPTY : new Frequency(stack.copyWithCount(1));
        }

        public net.minecraft.world.item.ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Frequency frequency && (stack.isEmpty() ? frequency.stack.isEmpty()
                    : net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, frequency.stack));
        }

        @Override
        public int hashCode() {
            return stack.isEmpty() ? 0 : net.minecraft.world.item.ItemStack.hashItemAndComponents(stack);
        }
    }

    private final java.util.Map<net.minecraft.world.level.LevelAccessor, java.util.Map<net.createmod.catnip.data.Couple<Frequency>, java.util.Set<IRedstoneLinkable>>> networks = new java.util.WeakHashMap<>();

    /** The networks of a level, by frequency pair. */
    public java.util.Map<net.createmod.catnip.data.Couple<Frequency>, java.util.Set<IRedstoneLinkable>> networksIn(net.minecraft.world.level.LevelAccessor level) {
        return networks.computeIfAbsent(level, ignored -> new java.util.HashMap<>());
    }

    /** The network the end's key names (created empty when missing). */
    public java.util.Set<IRedstoneLinkable> getNetworkOf(net.minecraft.world.level.LevelAccessor level, IRedstoneLinkable actor) {
        return networksIn(level).computeIfAbsent(actor.getNetworkKey(), ignored -> new java.util.LinkedHashSet<>());
    }

    public void addToNetwork(net.minecraft.world.level.LevelAccessor level, IRedstoneLinkable actor) {
        getNetworkOf(level, actor).add(actor);
        updateNetworkOf(level, actor);
    }

    public void removeFromNetwork(net.minecraft.world.level.LevelAccessor level, IRedstoneLinkable actor) {
        java.util.Set<IRedstoneLinkable> network = networksIn(level).get(actor.getNetworkKey());
        if (network == null) return;
        network.remove(actor);
        if (network.isEmpty()) networksIn(level).remove(actor.getNetworkKey());
        else updateNetworkOf(level, actor);
    }

    /**
     * Drops dead ends, then gives every listening end the strongest signal among the live
     * transmitters in range of it.
     */
    public void updateNetworkOf(net.minecraft.world.level.LevelAccessor level, IRedstoneLinkable actor) {
        java.util.Set<IRedstoneLinkable> network = getNetworkOf(level, actor);
        network.removeIf(end -> !end.isAlive());
        for (IRedstoneLinkable receiver : network) {
            if (!receiver.isListening()) continue;
            int power = 0;
            for (IRedstoneLinkable transmitter : network) {
                if (transmitter == receiver || transmitter.isListening() || !withinRange(transmitter, receiver)) continue;
                power = Math.max(power, transmitter.getTransmittedStrength());
            }
            receiver.setReceivedStrength(power);
        }
    }
}
