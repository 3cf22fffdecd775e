/*
 * Maps the mod's wireless-signal and block-redstone hooks onto Create's redstone link network.
 * register installs a factory that builds Link objects, and a reader that reports what a Create
 * link block receives or emits. A Link joins Create's network handler under a frequency pair in
 * the root level of the world it is given. It must be refreshed with a bound frequency before it
 * takes part, and unregister takes it out again. Input links only listen and push received
 * strength to their consumer; output links only send the last value given to transmit, once update
 * asks the network to recompute.
 */
package com.solraro.gadgetsandgizmos.lib.create.control;

import com.solraro.gadgetsandgizmos.lib.control.BlockRedstoneSignals;
import com.solraro.gadgetsandgizmos.lib.control.DistanceIndependentLink;
import com.solraro.gadgetsandgizmos.lib.control.FrequencyBinding;
import com.solraro.gadgetsandgizmos.lib.control.WirelessSignalLink;
import com.solraro.gadgetsandgizmos.lib.control.WirelessSignals;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public final class CreateWirelessSignals {
    private CreateWirelessSignals() {}

    public static void register() {
        WirelessSignals.register(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "create"),
                Link::new);
        // For a RedstoneLinkBlockEntity whose state has RECEIVER set to true, the reader reports
        // the received signal; for other link states it reports the block's own signal; any other
        // entity gives null.
        BlockRedstoneSignals.register(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "create"),
                entity -> entity instanceof RedstoneLinkBlockEntity link
                        ? link.getBlockState().hasProperty(RedstoneLinkBlock.RECEIVER)
                        && link.getBlockState().getValue(RedstoneLinkBlock.RECEIVER)
                        ? link.getReceivedSignal() : link.getSignal() : null);
    }

    /**
     * The owner supplies alive and position, which Create reads back through isAlive and
     * getLocation; receive gets every strength an input link hears.
     */
    private static final class Link implements WirelessSignalLink, DistanceIndependentLink {
        private final boolean input;
        private final BooleanSupplier alive;
        private final Supplier<BlockPos> position;
        private final IntConsumer receive;
        /**
         * key and level hold what the link was last added under; registered is the local flag,
         * which registered() checks against Create's actual network map.
         */
        private Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private Level level;
        private boolean registered;
        private int transmitted;

        private Link(boolean input, BooleanSupplier alive, Supplier<BlockPos> position, IntConsumer receive) {
            this.input = input;
            this.alive = alive;
            this.position = position;
            this.receive = receive;
        }

        /**
         * Falls back to the given level when WorldSpaces has no root for it, so a null source
         * stays null.
         */
        private static Level root(Level level) {
            Level root = WorldSpaces.root(level);
            return root == null ? level : root;
        }

        @Override
        public void refresh(Level source, FrequencyBinding binding) {
            Level nextLevel = root(source);
            Couple<RedstoneLinkNetworkHandler.Frequency> nextKey = Couple.create(
                    RedstoneLinkNetworkHandler.Frequency.of(binding.first()),
                    RedstoneLinkNetworkHandler.Frequency.of(binding.second()));
            // Level or frequency changes, or Create dropping the link, force removal first; this
            // runs before key is overwritten, so getNetworkKey still returns the key the link was
            // added under.
            if (registered && (level != nextLevel || !Objects.equals(key, nextKey) || !registered()))
                unregister();
            // An unbound binding always unregisters; for an input link this drives the receiver to
            // 0 even if it was never registered.
            if (!binding.isBound())
                unregister();
            key = nextKey;
            // A link that is still registered with the same level and key falls through here, so
            // repeated refreshes do nothing.
            if (!binding.isBound() || registered || nextLevel == null)
                return;
            level = nextLevel;
            registered = true;
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
            // An input is read once right away, so the receiver does not keep a stale value until
            // the network next updates.
            if (input)
                receive.accept(signal(level));
        }

        @Override
        public void unregister() {
            // Safe to call repeatedly; only the network removal depends on the registered flag,
            // while input links get 0 on every call.
            if (registered && level != null)
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
            registered = false;
            level = null;
            if (input)
                receive.accept(0);
        }

        @Override
        public boolean registered() {
            // A link the handler dropped shows as unregistered here, which lets the next refresh
            // add it back.
            if (!registered || level == null || key == null)
                return false;
            var network = Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(level).get(key);
            return network != null && network.contains(this);
        }

        @Override
        public int signal(Level source) {
            // Takes the strongest strength among the other live links in this link's network, each
            // clamped to 0..15. For example, transmitters at 3 and 20 give 15, and the loop stops
            // there. If this link's own position is null, every link is skipped and the result is
            // 0.
            source = root(source);
            if (source == null || key == null)
                return 0;
            var network = Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(source, this);
            if (network == null)
                return 0;
            int signal = 0;
            for (var link : network) {
                if (link == null || link == this || !link.isAlive()
                        || link.getLocation() == null || getLocation() == null)
                    continue;
                signal = Math.max(signal, Mth.clamp(link.getTransmittedStrength(), 0, 15));
                if (signal == 15)
                    break;
            }
            return signal;
        }

        @Override
        public void transmit(int strength) {
            // Only stores the value, clamped so that -4 becomes 0 and 20 becomes 15; update is
            // what makes the network see it.
            transmitted = Mth.clamp(strength, 0, 15);
        }

        @Override
        public void update() {
            if (registered())
                Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, this);
        }

        @Override
        public int getTransmittedStrength() {
            // Input links report 0, so listeners never add to the network's strength.
            return input ? 0 : transmitted;
        }

        @Override
        public void setReceivedStrength(int strength) {
            // Output links ignore what the network sends them.
            if (input)
                receive.accept(Mth.clamp(strength, 0, 15));
        }

        @Override
        public boolean isListening() {
            return input;
        }

        @Override
        public boolean isAlive() {
            return alive.getAsBoolean();
        }

        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return key;
        }

        @Override
        public BlockPos getLocation() {
            return position.get();
        }
    }
}
