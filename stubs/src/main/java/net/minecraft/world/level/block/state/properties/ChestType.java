// Stand-in for Minecraft: whether a chest is single or the left or right half of a double chest, written from this project's calls; not the real API.
package net.minecraft.world.level.block.state.properties;

public enum ChestType implements net.minecraft.util.StringRepresentable {
    SINGLE("single"),
    LEFT("left"),
    RIGHT("right");

    private final String name;

    ChestType(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
