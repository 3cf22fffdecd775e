// Stand-in for Minecraft client: a player's skin textures, written from this project's calls; not the real API.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture, ResourceLocation elytraTexture,
        Model model, boolean secure) {
    public static final PlayerSkin DEFAULT = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));

    /** A wide-armed skin with only a texture (no download address, cape or elytra). */
    public PlayerSkin(ResourceLocation texture) {
        this(texture, null, null, null, Model.WIDE, false);
    }

    /** The player model a skin is drawn on. */
    public enum Model {
        SLIM("slim"), WIDE("default");

        private final String id;

        Model(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public static Model byName(String name) {
            return "slim".equals(name) ? SLIM : WIDE;
        }
    }
}
