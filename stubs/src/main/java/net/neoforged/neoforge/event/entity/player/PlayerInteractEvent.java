// Stand-in for NeoForge: the game-bus events of a player using a hand on something, written from this project's calls; not the real API.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends Event {
    private final Player player;
    private final InteractionHand hand;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        this.player = player;
        this.hand = hand;
        this.pos = pos;
    }

    public Player getEntity() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** A right click on a block; cancelling it stops the use. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private net.minecraft.core.Direction face;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) {
            super(player, hand, pos);
        }

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, net.minecraft.core.Direction face) {
            super(player, hand, pos);
            this.face = face;
        }

        private net.minecraft.world.InteractionResult cancellationResult = net.minecraft.world.InteractionResult.PASS;

        /** What the click returns when the event is cancelled. */
        public void setCancellationResult(net.minecraft.world.InteractionResult result) {
            this.cancellationResult = result;
        }

        public net.minecraft.world.InteractionResult getCancellationResult() {
            return cancellationResult;
        }

        /** The clicked face, or null. */
        public net.minecraft.core.Direction getFace() {
            return face;
        }

        private net.neoforged.neoforge.common.util.TriState useItem = net.neoforged.neoforge.common.util.TriState.DEFAULT;

        /** Whether the held item's use runs (DEFAULT: as the game decides). */
        public void setUseItem(net.neoforged.neoforge.common.util.TriState useItem) {
            this.useItem = useItem;
        }

        public net.neoforged.neoforge.common.util.TriState getUseItem() {
            return useItem;
        }
    }

    /** The stack in the hand used. */
    public net.minecraft.world.item.ItemStack getItemStack() {
        return player.getItemInHand(hand);
    }

    public net.minecraft.world.level.Level getLevel() {
        return player.level();
    }

    /** A left click on a block; cancelling it stops the break. */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final Action action;

        public LeftClickBlock(Player player, BlockPos pos, Action action) {
            super(player, InteractionHand.MAIN_HAND, pos);
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        public enum Action {
            START,
            STOP,
            ABORT,
            CLIENT_HOLD
        }
    }
}
