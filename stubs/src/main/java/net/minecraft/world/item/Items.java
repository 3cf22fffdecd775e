// Stand-in for Minecraft: the vanilla items the project names, written from this project's calls; not the real API.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item BUCKET = new BucketItem(net.minecraft.world.level.material.Fluids.EMPTY, new Item.Properties().stacksTo(16));

    private Items() {
    }

    public static final Item IRON_HOE = new Item(new Item.Properties().stacksTo(1));

    public static final Item ENCHANTED_BOOK = new Item(new Item.Properties().stacksTo(1));
    public static final Item GLOW_INK_SAC = new Item(new Item.Properties());

    public static final Item CLOCK = new Item(new Item.Properties());
}
