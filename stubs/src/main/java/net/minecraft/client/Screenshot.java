// Stand-in for Minecraft: saves a screenshot (plain: saves nothing), written from this project's calls; not the real API.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, com.mojang.blaze3d.pipeline.RenderTarget target,
                            Consumer<Component> messageConsumer) {
    }
}
