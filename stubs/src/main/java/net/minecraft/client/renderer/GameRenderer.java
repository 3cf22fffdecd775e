// Stand-in for Minecraft: the client's renderer (plain: it draws nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** The game's core shaders (plain: none are loaded). */
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    public static ShaderInstance getRendertypeTextShader() {
        return null;
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return null;
    }
}
