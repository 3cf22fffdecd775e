// Stand-in for Minecraft: the result of using an item on a block, written from this project's calls; not the real API.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS,
    /** Nothing was done with the item; the block's own use runs. */
    PASS_TO_DEFAULT_BLOCK_INTERACTION
}
