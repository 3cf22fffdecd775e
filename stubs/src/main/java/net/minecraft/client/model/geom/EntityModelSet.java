// Stand-in for Minecraft client: the baked entity model layers, written from this project's calls; not the real API.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
