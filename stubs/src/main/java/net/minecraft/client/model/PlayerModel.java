// Stand-in for Minecraft client: the player model with its outer skin layers, written from this project's calls; not the real API.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends HumanoidModel<T> {
    public final net.minecraft.client.model.geom.ModelPart leftSleeve = new net.minecraft.client.model.geom.ModelPart();
    public final net.minecraft.client.model.geom.ModelPart rightSleeve = new net.minecraft.client.model.geom.ModelPart();
    public final net.minecraft.client.model.geom.ModelPart leftPants = new net.minecraft.client.model.geom.ModelPart();
    public final net.minecraft.client.model.geom.ModelPart rightPants = new net.minecraft.client.model.geom.ModelPart();
    public final net.minecraft.client.model.geom.ModelPart jacket = new net.minecraft.client.model.geom.ModelPart();
    private final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }
}
