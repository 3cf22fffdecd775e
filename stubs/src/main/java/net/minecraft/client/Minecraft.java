// Stand-in for Minecraft client: the game client (one instance; the stand-in has no window), written from this project's calls; not the real API.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;
    /** The GUI size the stand-in gives screens (an 854x480 window at scale 2). */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public Screen screen;
    public final Font font = new Font();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();

    private Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Shows the screen (sized to the window and initialised); null closes the current one. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public java.io.File gameDirectory = new java.io.File(".");
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();

    public net.minecraft.client.DeltaTracker getTimer() {
        return net.minecraft.client.DeltaTracker.ONE;
    }

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() {
        return new com.mojang.blaze3d.pipeline.RenderTarget();
    }

    /** The stand-in client runs no server of its own. */
    public boolean hasSingleplayerServer() {
        return false;
    }

    public boolean isLocalServer() {
        return false;
    }
}
