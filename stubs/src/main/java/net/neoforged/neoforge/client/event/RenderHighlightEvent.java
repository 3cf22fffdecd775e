// Stand-in for NeoForge: the game-bus event fired before the outline of the block or entity under the crosshair is drawn (cancel to hide it), written from this project's calls; not the real API.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderHighlightEvent extends Event implements ICancellableEvent {
    protected RenderHighlightEvent() {
    }

    /** The outline of a block. */
    public static class Block extends RenderHighlightEvent {
        private final BlockHitResult target;

        public Block(BlockHitResult target) {
            this.target = target;
        }

        public BlockHitResult getTarget() {
            return target;
        }
    }
}
