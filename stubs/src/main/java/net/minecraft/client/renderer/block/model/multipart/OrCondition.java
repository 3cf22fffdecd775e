// Stand-in for Minecraft client: a multipart condition holding when any of its children holds, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model.multipart;

public class OrCondition implements Condition {
    private final Iterable<? extends Condition> conditions;

    public OrCondition(Iterable<? extends Condition> conditions) {
        this.conditions = conditions;
    }

    @Override
    public java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> getPredicate(
            net.minecraft.world.level.block.state.StateDefinition<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> definition) {
        java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> any = state -> false;
        for (Condition condition : conditions) {
            any = any.or(condition.getPredicate(definition));
        }
        return any;
    }
}
