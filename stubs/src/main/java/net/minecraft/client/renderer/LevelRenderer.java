// Stand-in for Minecraft client: renders the level (plain: nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer;

public class LevelRenderer {
    /** The buffers the level is drawn with (a view capture swaps them). */
    private RenderBuffers renderBuffers;

    /** Draws the level from the camera into the bound framebuffer (plain: no-op). */
    public void renderLevel(net.minecraft.client.DeltaTracker deltaTracker, boolean renderBlockOutline, net.minecraft.client.Camera camera,
            GameRenderer gameRenderer, LightTexture lightTexture, org.joml.Matrix4f frustumMatrix, org.joml.Matrix4f projectionMatrix) {
    }
    public void onChunkLoaded(net.minecraft.world.level.ChunkPos pos) {
    }
    public void setSectionDirtyWithNeighbors(int x, int y, int z) {
    }
    public void blockChanged(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState before, net.minecraft.world.level.block.state.BlockState after, int flags) {
    }
    public void setBlockDirty(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState before,
            net.minecraft.world.level.block.state.BlockState after) {
    }
    /** The packed block and sky light at the position; the stand-in's levels are fully lit. */
    public static int getLightColor(net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }
}
