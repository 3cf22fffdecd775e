// Stand-in for Minecraft client: finds the renderer of an entity (plain: one renderer that draws nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E> getRenderer(E entity) {
        return (EntityRenderer<? super E>) PLAIN;
    }

    private static final EntityRenderer<Entity> PLAIN = new EntityRenderer<>() {
        @Override
        public ResourceLocation getTextureLocation(Entity entity) {
            return MISSING;
        }
    };
}
