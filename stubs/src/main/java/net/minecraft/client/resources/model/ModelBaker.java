// Stand-in for Minecraft client: what bakes the models a model depends on (nothing of it is called here), written from this project's calls; not the real API.
package net.minecraft.client.resources.model;

public interface ModelBaker {
}
