// Stand-in for Minecraft client: a blockstate multipart condition, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model.multipart;

@FunctionalInterface
public interface Condition {
    java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> getPredicate(
            net.minecraft.world.level.block.state.StateDefinition<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> definition);
    /** Holds for every state. */
    Condition TRUE = definition -> state -> true;
    /** Holds for no state. */
    Condition FALSE = definition -> state -> false;
}
