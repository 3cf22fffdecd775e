// Stand-in for Minecraft client: one multipart case, a condition and the models it selects, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model.multipart;

public class Selector {
    private final Condition condition;

    public Selector(Condition condition) {
        this.condition = condition;
    }

    public java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> getPredicate(
            net.minecraft.world.level.block.state.StateDefinition<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> definition) {
        return condition.getPredicate(definition);
    }
}
