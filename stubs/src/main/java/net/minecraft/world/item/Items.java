// Stand-in for Minecraft: the vanilla items the project names, written from this project's calls; not the real API.
package net.minecraft.world.item;

/**
 * Vanilla item constants; unlike Minecraft, where NOTE_BLOCK, OAK_DOOR and the other block items
 * are BlockItems and IRON_HOE is a hoe, every item here but BUCKET is a plain Item.
 */
public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item BUCKET = new BucketItem(net.minecraft.world.level.material.Fluids.EMPTY, new Item.Properties().stacksTo(16));

    private Items() {
    }

    public static final Item IRON_HOE = new Item(new Item.Properties().stacksTo(1));

    public static final Item ENCHANTED_BOOK = new Item(new Item.Properties().stacksTo(1));
    public static final Item GLOW_INK_SAC = new Item(new Item.Properties());

    public static final Item CLOCK = new Item(new Item.Properties());
    public static final Item REDSTONE = new Item(new Item.Properties());
    public static final Item PLAYER_HEAD = new Item(new Item.Properties());
    public static final Item NOTE_BLOCK = new Item(new Item.Properties());
    public static final Item OAK_PLANKS = new Item(new Item.Properties());
    public static final Item IRON_BLOCK = new Item(new Item.Properties());
    public static final Item WHITE_WOOL = new Item(new Item.Properties());
    public static final Item OAK_DOOR = new Item(new Item.Properties());
    public static final Item OAK_TRAPDOOR = new Item(new Item.Properties());
    public static final Item OAK_BUTTON = new Item(new Item.Properties());
    public static final Item OAK_PRESSURE_PLATE = new Item(new Item.Properties());
    public static final Item HEAVY_WEIGHTED_PRESSURE_PLATE = new Item(new Item.Properties());
    public static final Item OAK_FENCE_GATE = new Item(new Item.Properties());
    public static final Item OAK_HANGING_SIGN = new Item(new Item.Properties().stacksTo(16));
    public static final Item OAK_SIGN = new Item(new Item.Properties().stacksTo(16));
    public static final Item REDSTONE_TORCH = new Item(new Item.Properties());
    public static final Item SPYGLASS = new Item(new Item.Properties().stacksTo(1));
    public static final Item PAPER = new Item(new Item.Properties());
}
