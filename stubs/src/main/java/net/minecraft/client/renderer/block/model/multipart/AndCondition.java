// Stand-in for Minecraft client: a multipart condition holding when all of its children hold, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model.multipart;

public class AndCondition implements Condition {
    private final Iterable<? extends Condition> conditions;

    public AndCondition(Iterable<? extends Condition> conditions) {
        this.conditions = conditions;
    }

    @Override
    public java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> getPredicate(
            net.minecraft.world.level.block.state.StateDefinition<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> definition) {
        java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> all = state -> true;
        for (Condition condition : conditions) {
            all = all.and(condition.getPredicate(definition));
        }
        return all;
    }
}
