// Stand-in for Ponder: the registered ponder scenes, written from this project's calls; not the real API.
package net.createmod.ponder.api.registration;

public interface SceneRegistryAccess {
    boolean doScenesExistForId(net.minecraft.resources.ResourceLocation id);
}
