// Stand-in for Minecraft: a count of one item with its data components, written from this project's calls; not the real API.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Whether the item's feature flags are enabled (the stand-in's items need none). */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet enabled) {
        return true;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public boolean is(Item other) {
        return !isEmpty() && item == other;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    /** Sets the component (null removes it); returns the value it replaced. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** Sets every component of the map on this stack. */
    public void applyComponents(net.minecraft.core.component.DataComponentMap map) {
        if (!isEmpty()) {
            components.putAll(map.asMap());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public int getMaxStackSize() {
        return isEmpty() ? 0 : item.getDefaultMaxStackSize();
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** Burn time in a furnace: what the item says (none by default). */
    public int getBurnTime(net.minecraft.world.item.crafting.RecipeType<?> recipeType) {
        if (isEmpty()) {
            return 0;
        }
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent(this, 0)).getBurnTime();
    }

    /** What is left in the crafting grid after this is used (a bucket of lava leaves a bucket). */
    public ItemStack getCraftingRemainingItem() {
        return isEmpty() || item.getCraftingRemainingItem() == null ? EMPTY : new ItemStack(item.getCraftingRemainingItem());
    }

    /** The item's id and count. */
    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.Tag prefix) {
        net.minecraft.nbt.CompoundTag tag = prefix instanceof net.minecraft.nbt.CompoundTag c ? c : new net.minecraft.nbt.CompoundTag();
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        return tag;
    }

    /** A copy of this stack (count and components) as another item. */
    public ItemStack transmuteCopy(ItemLike item) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Whether the stack shows the enchantment glint; the stand-in's items carry no enchantments. */
    public boolean hasFoil() {
        return false;
    }

    /** Hash of the item and components, matching isSameItemSameComponents. */
    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null ? 0 : 31 * java.util.Objects.hashCode(stack.getItem()) + stack.components.hashCode();
    }

    /** The components this stack holds (the stand-in's items have no default components). */
    public net.minecraft.core.component.DataComponentPatch getComponentsPatch() {
        return new net.minecraft.core.component.DataComponentPatch(components);
    }


    /** The item tags read so far that hold this stack's item. */
    @SuppressWarnings("unchecked")
    public java.util.stream.Stream<net.minecraft.tags.TagKey<Item>> getTags() {
        if (isEmpty()) return java.util.stream.Stream.empty();
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        return net.minecraft.tags.TagKey.loaded().stream()
            .filter(tag -> tag.registry().location().getPath().equals("item") && tag.values().contains(id))
            .map(tag -> (net.minecraft.tags.TagKey<Item>) tag);
    }

    public boolean is(net.minecraft.tags.TagKey<Item> tag) {
        if (isEmpty()) return false;
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        return id != null && tag.values().contains(id);
    }

    /** The custom name if set, else the item's name. */
    public net.minecraft.network.chat.Component getHoverName() {
        net.minecraft.network.chat.Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return custom != null ? custom : isEmpty() ? net.minecraft.network.chat.Component.translatable("block.minecraft.air") : item.getName(this);
    }

    /** Saves a non-empty stack ("id", "count" and the custom data under "components"). */
    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        net.minecraft.nbt.CompoundTag tag = (net.minecraft.nbt.CompoundTag) save(registries, new net.minecraft.nbt.CompoundTag());
        net.minecraft.world.item.component.CustomData data = get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (data != null) {
            net.minecraft.nbt.CompoundTag components = new net.minecraft.nbt.CompoundTag();
            components.put("minecraft:custom_data", data.copyTag());
            tag.put("components", components);
        }
        return tag;
    }

    /** An empty stack saves as an empty tag. */
    public net.minecraft.nbt.Tag saveOptional(net.minecraft.core.HolderLookup.Provider registries) {
        return isEmpty() ? new net.minecraft.nbt.CompoundTag() : save(registries);
    }

    /** The stack the tag holds, or empty when it names no known item. */
    public static java.util.Optional<ItemStack> parse(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.Tag tag) {
        ItemStack stack = tag instanceof net.minecraft.nbt.CompoundTag compound ? parseOptional(registries, compound) : EMPTY;
        return stack.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(stack);
    }

    /** Reads what save wrote; an unknown item or an empty tag reads as the empty stack. */
    public static ItemStack parseOptional(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        if (tag.isEmpty() || !tag.contains("id")) return EMPTY;
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        net.minecraft.nbt.CompoundTag components = tag.getCompound("components");
        if (components.contains("minecraft:custom_data")) {
            stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(components.getCompound("minecraft:custom_data")));
        }
        return stack;
    }

    public boolean isDamageableItem() {
        return !isEmpty() && getMaxDamage() > 0;
    }

    public int getMaxDamage() {
        return getOrDefault(net.minecraft.core.component.DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(net.minecraft.core.component.DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(net.minecraft.core.component.DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    /** Adds damage (not to creative players); at the limit the stack breaks (shrinks by one) and onBreak is told. */
    public void hurtAndBreak(int amount, net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player,
            java.util.function.Consumer<Item> onBreak) {
        if (!isDamageableItem() || (player != null && player.isCreative())) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }


    /** Sets every component of the patch on this stack. */
    public void applyComponents(net.minecraft.core.component.DataComponentPatch patch) {
        components.putAll(patch.changes());
    }


    /** The stack's handler for an item capability without context, or null. */
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) {
        return isEmpty() ? null : capability.getCapability(this, null);
    }
}
