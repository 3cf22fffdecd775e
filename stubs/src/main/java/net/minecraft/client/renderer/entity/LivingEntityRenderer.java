// Stand-in for Minecraft: draws living entities (plain: nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity> {
}
