// Stand-in for Minecraft: an item type, written from this project's calls; not the real API.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    /** The block item of each block (filled by the BlockItem constructor). */
    public static final java.util.Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.concurrent.ConcurrentHashMap<>();

    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** Right-click with the item in the air: passes by default. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** Right-click with the item on a block: passes by default. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Adds the item's own tooltip lines; none by default. */
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
    }

    /** What a tooltip is built in (the stand-in carries nothing). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    /** "item." then the registry id as namespace.path (the key of its name in the lang files). */
    public String getDescriptionId() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.toLanguageKey();
    }

    /** What crafting with this item leaves behind, or null. */
    public Item getCraftingRemainingItem() {
        return properties.craftRemainder;
    }

    public int getDefaultMaxStackSize() {
        return properties.maxStackSize;
    }

    public static class Properties {
        int maxStackSize = 64;
        Item craftRemainder;

        public Properties craftRemainder(Item item) {
            craftRemainder = item;
            return this;
        }

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }
    }

    /** Called each tick for a stack in an entity's inventory; items that react override it. */
    public void inventoryTick(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level,
            net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
    }

    /** NeoForge: asked before the block is used; PASS lets the use go on. */
    public net.minecraft.world.InteractionResult onItemUseFirst(ItemStack stack, net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }


    /** The item's display name for the stack (its translation key). */
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }

    /** Whether the item's features are enabled; the stand-in has no experimental items. */
    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet flags) {
        return true;
    }

    /** The holder of this item in the item registry (without a key while it is not registered). */
    public net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder() {
        return new net.minecraft.core.Holder.Reference<>(net.minecraft.core.registries.BuiltInRegistries.ITEM.getResourceKey(this).orElse(null), this);
    }
}
