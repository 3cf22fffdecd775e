// Stand-in for Minecraft client: the pool of sound channels, written from this project's calls; not the real API.
package net.minecraft.client.sounds;

public class ChannelAccess {
    /** A handle on one playing channel; work on it runs on the sound thread (plain: at once). */
    public class ChannelHandle {
        private final com.mojang.blaze3d.audio.Channel channel = new com.mojang.blaze3d.audio.Channel();

        public void execute(java.util.function.Consumer<com.mojang.blaze3d.audio.Channel> task) {
            task.accept(channel);
        }
    }
}
