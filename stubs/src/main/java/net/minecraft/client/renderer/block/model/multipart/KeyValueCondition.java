// Stand-in for Minecraft client: a multipart condition on one block state property's value, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model.multipart;

public class KeyValueCondition implements Condition {
    private final String key;
    private final String value;

    public KeyValueCondition(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> getPredicate(
            net.minecraft.world.level.block.state.StateDefinition<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> definition) {
        return state -> {
            for (var property : state.getProperties()) {
                if (property.getName().equals(key)) {
                    return java.util.Arrays.asList(value.split("\\|")).contains(String.valueOf(state.getValue(property)).toLowerCase(java.util.Locale.ROOT));
                }
            }
            return false;
        };
    }
}
