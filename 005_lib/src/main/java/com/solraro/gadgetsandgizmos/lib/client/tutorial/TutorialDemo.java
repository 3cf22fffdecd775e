/*
 * Applies and captures tutorial demo setups for a screen. A demo is a JSON object whose reserved
 * keys clear slots, place item stacks, set the carried stack, set menu data values and fill text
 * boxes. Any other key holding an array goes to the screen's host and to every demo provider that
 * supports the screen. apply counts failed steps and returns that count instead of throwing, so a
 * demo can partly succeed. capture writes the same shape that apply reads, which makes a round
 * trip possible. Building stacks needs a loaded client world for registry access.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TutorialDemo
{
    /**
     * RESERVED is these keys plus "clear", which is an instruction rather than content; apply
     * handles all of them itself and never forwards them to the host or providers.
     */
    public static final List<String> GENERIC_KEYS = List.of("items", "carried", "data", "text");
    private static final Set<String> RESERVED = Set.of("items", "carried", "data", "text", "clear");

    private TutorialDemo() { }

    /**
     * Returns the number of failed steps, and 0 for a null or empty demo. Clearing runs before
     * items are placed, so a cleared slot can be filled again. Example:
     * {"clear":"container","items":[{"item":"minecraft:stone","slots":"0-2"}]} on a menu with at
     * least 3 slots empties the non-player slots, puts one stone in each of slots 0 to 2 and
     * returns 0.
     */
    public static int apply(Screen screen, JsonObject demo)
    {
        if (demo == null || demo.isEmpty()) return 0;
        int failed = 0;
        AbstractContainerMenu menu = TutorialMenus.menu(screen);
        // Any non-empty "clear" value empties the slots. "all" also empties player slots, and any
        // other value leaves them untouched.
        String clear = demo.has("clear") ? demo.get("clear").getAsString() : "";
        if (menu != null && !clear.isEmpty()) for (Slot slot : menu.slots) if (clear.equals("all") || !TutorialMenus.playerSlot(slot)) failed += set(slot, ItemStack.EMPTY) ? 0 : 1;

        if (demo.has("items")) for (JsonElement entry : demo.getAsJsonArray("items"))
        {
            // Each entry fails on its own. A malformed entry or an unknown item is logged and
            // counts once, while placeItems counts each bad slot separately.
            try { failed += placeItems(menu, entry.getAsJsonObject()); }
            catch (RuntimeException err) { LogUtils.getLogger().warn("Invalid tutorial demo item {}", entry, err); failed++; }
        }
        // Counts one failure when there is no menu or when the stack cannot be built.
        if (demo.has("carried")) if (menu == null) failed++; else try { menu.setCarried(stack(demo.getAsJsonObject("carried"))); } catch (RuntimeException err) { failed++; }
        // Keys are integer data indices. A non-numeric key, a non-integer value or a missing menu
        // throws inside the try, so each such entry counts one failure.
        if (demo.has("data")) for (Map.Entry<String, JsonElement> entry : demo.getAsJsonObject("data").entrySet()) try { menu.setData(Integer.parseInt(entry.getKey()), entry.getValue().getAsInt()); } catch (RuntimeException err) { failed++; }

        if (demo.has("text"))
        {
            // Widgets are looked up by name. Only EditBox and MultiLineEditBox take text, and any
            // other or missing name counts a failure.
            Map<String, AbstractWidget> widgets = TutorialTargets.widgets(screen);
            for (Map.Entry<String, JsonElement> entry : demo.getAsJsonObject("text").entrySet())
            {
                if (widgets.get(entry.getKey()) instanceof EditBox editBox) editBox.setValue(entry.getValue().getAsString());
                else if (widgets.get(entry.getKey()) instanceof MultiLineEditBox multiLineEditBox) multiLineEditBox.setValue(entry.getValue().getAsString());
                else failed++;
            }
        }
        // Non-reserved keys whose value is not an array are skipped without counting. An array key
        // counts a failure only when neither the host nor any provider handled it.
        for (Map.Entry<String, JsonElement> entry : demo.entrySet())
        {
            if (!RESERVED.contains(entry.getKey()) && entry.getValue().isJsonArray() && !applyKey(screen, entry.getKey(), entry.getValue().getAsJsonArray())) failed++;
        }
        return failed;
    }

    /**
     * Lists the demo keys an editor can offer. Menu keys appear only when the screen has a
     * container menu, and "text" is always included. Host keys and then provider keys are appended
     * in order with duplicates dropped, and the result is an unmodifiable copy.
     */
    public static List<String> keys(Screen screen)
    {
        ArrayList<String> res = new ArrayList<>();
        if (TutorialMenus.menu(screen) != null) res.addAll(List.of("items", "carried", "data"));
        res.add("text");
        GuidedTutorials.host(screen).tutorialDemoKeys().forEach(key -> {if (!res.contains(key)) res.add(key);});
        for (TutorialDemoProviders.Provider provider : TutorialDemoProviders.providers(screen)) provider.keys(screen).forEach(key -> {if (!res.contains(key)) res.add(key);});
        return List.copyOf(res);
    }

    /**
     * Host choices for field "demo" come first, then those of each supporting provider in
     * registration order. Duplicates are kept.
     */
    public static List<TutorialChoice> choices(Screen screen, String key)
    {
        ArrayList<TutorialChoice> res = new ArrayList<>();
        res.addAll(GuidedTutorials.host(screen).tutorialChoices("demo", key));
        for (TutorialDemoProviders.Provider provider : TutorialDemoProviders.providers(screen)) res.addAll(provider.choices(screen, key));
        return res;
    }

    /**
     * Returns null without a menu. The "clear" value makes applying the capture empty the same set
     * of slots first, so slots that were empty stay empty. Example: with includePlayer false and 3
     * stone in slot 0, the result is
     * {"clear":"container","items":[{"item":"minecraft:stone","count":3,"slot":0}]}.
     */
    public static JsonObject capture(Screen screen, boolean includePlayer)
    {
        AbstractContainerMenu menu = TutorialMenus.menu(screen);
        if (menu == null) return null;
        JsonObject demo = new JsonObject();
        demo.addProperty("clear", includePlayer ? "all" : "container");
        JsonArray items = new JsonArray();
        HolderLookup.Provider registries = registries();
        for (int i = 0; i < menu.slots.size(); i++)
        {
            Slot slot = menu.slots.get(i);
            if (slot.getItem().isEmpty() || !includePlayer && TutorialMenus.playerSlot(slot)) continue;
            JsonObject entry = write(slot.getItem(), registries);
            entry.addProperty("slot", i);
            items.add(entry);
        }
        demo.add("items", items);
        if (!menu.getCarried().isEmpty()) demo.add("carried", write(menu.getCarried(), registries));
        return demo;
    }

    /**
     * Accepts three forms: a whole SNBT "stack" string, an "item" id with an optional "count" that
     * defaults to 1, or an "item" plus a "components" SNBT string. The last form is assembled into
     * an id/count/components compound and parsed like a saved stack. Parse errors and unknown ids
     * throw IllegalArgumentException, and registries() throws when no world is loaded.
     */
    public static ItemStack stack(JsonObject entry)
    {
        HolderLookup.Provider registries = registries();
        if (entry.has("stack"))
        {
            try { return ItemStack.parse(registries, TagParser.parseTag(entry.get("stack").getAsString())).orElseThrow(() -> new IllegalArgumentException("Invalid demo stack")); }
            catch (CommandSyntaxException err) { throw new IllegalArgumentException("Invalid demo stack", err); }
        }
        ResourceLocation id = ResourceLocation.parse(entry.get("item").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown demo item: " + id);
        int count = entry.has("count") ? entry.get("count").getAsInt() : 1;
        if (!entry.has("components")) return new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putInt("count", count);
        try { tag.put("components", TagParser.parseTag(entry.get("components").getAsString())); }
        catch (CommandSyntaxException err) { throw new IllegalArgumentException("Invalid demo components", err); }
        return ItemStack.parse(registries, tag).orElseThrow(() -> new IllegalArgumentException("Invalid demo components"));
    }

    // Spec is "[#]id[*count]": an item id or item tag, with an optional minimum count.
    public static boolean matches(ItemStack stack, String spec)
    {
        // A null spec acts like an empty one. The count is taken after the last '*' and raised to
        // at least 1, and an unparsable count makes the match false. Example: "#minecraft:logs*4"
        // gives the tag minecraft:logs and a count of 4.
        String text = spec == null ? "" : spec.strip();
        int count = 1;
        int star = text.lastIndexOf('*');
        if (star >= 0)
        {
            try { count = Math.max(1, Integer.parseInt(text.substring(star + 1).strip())); }
            catch (NumberFormatException err) { return false; }
            text = text.substring(0, star).strip();
        }
        // An empty stack never matches, even when the spec asks for no particular item.
        if (stack.isEmpty() || stack.getCount() < count) return false;
        // With no id left, for example spec "*3", any stack of at least that count matches.
        if (text.isEmpty()) return true;
        // A leading '#' marks an item tag, and an id that cannot be parsed matches nothing.
        if (text.startsWith("#"))
        {
            ResourceLocation tag = ResourceLocation.tryParse(text.substring(1));
            return tag != null && stack.is(TagKey.create(Registries.ITEM, tag));
        }
        ResourceLocation id = ResourceLocation.tryParse(text);
        return id != null && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id);
    }

    /**
     * The target is a slot index, with or without a "slot/" prefix. A missing menu, non-numeric
     * text or an out-of-range index gives ItemStack.EMPTY.
     */
    public static ItemStack slotItem(Screen screen, String target)
    {
        AbstractContainerMenu menu = TutorialMenus.menu(screen);
        if (menu == null) return ItemStack.EMPTY;
        try
        {
            int index = Integer.parseInt(target.startsWith("slot/") ? target.substring(5) : target);
            return index >= 0 && index < menu.slots.size() ? menu.slots.get(index).getItem() : ItemStack.EMPTY;
        }
        catch (NumberFormatException err) { return ItemStack.EMPTY; }
    }

    /**
     * Offers every registered item whose default stack is not empty. The value is the registry id
     * and the label is the hover name.
     */
    public static List<TutorialChoice> itemChoices()
    {
        ArrayList<TutorialChoice> res = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM)
        {
            ItemStack stack = new ItemStack(item);
            if (stack.isEmpty()) continue;
            res.add(new TutorialChoice(BuiltInRegistries.ITEM.getKey(item).toString(), stack.getHoverName().getString(), stack));
        }
        return res;
    }

    /**
     * Choice values are slot indices as strings, the same form slotItem and demo entries use. Each
     * label marks player slots and names the current item, and the icon is a copy of the slot's
     * stack.
     */
    public static List<TutorialChoice> slotChoices(Screen screen)
    {
        ArrayList<TutorialChoice> res = new ArrayList<>();
        AbstractContainerMenu menu = TutorialMenus.menu(screen);
        if (menu == null) return res;
        for (int i = 0; i < menu.slots.size(); i++)
        {
            Slot slot = menu.slots.get(i);
            res.add(new TutorialChoice(String.valueOf(i), "Slot " + i + (TutorialMenus.playerSlot(slot) ? " (player)" : "") + (slot.getItem().isEmpty() ? "" : " - " + slot.getItem().getHoverName().getString()), slot.getItem().copy()));
        }
        return res;
    }

    /**
     * Parses the stack once, then places a fresh copy in each slot so that no two slots share one
     * instance. Each out-of-range or rejected slot counts one failure, and a missing menu counts
     * one in total.
     */
    private static int placeItems(AbstractContainerMenu menu, JsonObject entry)
    {
        if (menu == null) return 1;
        ItemStack stack = stack(entry);
        int failed = 0;
        for (int slot : slots(entry)) if (slot < 0 || slot >= menu.slots.size()) failed++;
        else if (!set(menu.slots.get(slot), stack.copy())) failed++;
        return failed;
    }

    /**
     * Combines "slot", a single index, with "slots", a comma list of indices and "a-b" ranges.
     * Reversed ranges are accepted and duplicates are kept. Example: "0-2, 5, 9-7" gives 0, 1, 2,
     * 5, 7, 8, 9.
     */
    private static List<Integer> slots(JsonObject entry)
    {
        ArrayList<Integer> res = new ArrayList<>();
        if (entry.has("slot")) res.add(entry.get("slot").getAsInt());
        if (entry.has("slots")) for (String part : entry.get("slots").getAsString().split(","))
        {
            String[] bounds = part.strip().split("-");
            int start = Integer.parseInt(bounds[0].strip());
            int end = bounds.length > 1 ? Integer.parseInt(bounds[1].strip()) : start;
            for (int i = Math.min(start, end); i <= Math.max(start, end); i++) res.add(i);
        }
        return res;
    }

    /**
     * Turns an exception from the slot into false, so callers can count the failure and go on.
     */
    private static boolean set(Slot slot, ItemStack stack)
    {
        try { slot.set(stack); return true; }
        catch (RuntimeException err) { return false; }
    }

    /**
     * The host is asked first, then every supporting provider. Because the call sits on the right
     * of |=, each provider still runs after an earlier one has handled the key.
     */
    private static boolean applyKey(Screen screen, String key, JsonArray entries)
    {
        boolean handled = GuidedTutorials.host(screen).applyTutorialDemo(key, entries);
        for (TutorialDemoProviders.Provider provider : TutorialDemoProviders.providers(screen)) handled |= provider.apply(screen, key, entries);
        return handled;
    }

    /**
     * A stack with no component changes is written as readable "item"/"count". Any other stack is
     * saved as an SNBT "stack" string that stack() parses back.
     */
    private static JsonObject write(ItemStack stack, HolderLookup.Provider registries)
    {
        JsonObject entry = new JsonObject();
        if (stack.getComponentsPatch().isEmpty())
        {
            entry.addProperty("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            entry.addProperty("count", stack.getCount());
        }
        else entry.addProperty("stack", stack.save(registries).toString());
        return entry;
    }

    /**
     * Item parsing and saving need the client level's registry access, so this throws
     * IllegalStateException when no world is loaded.
     */
    private static HolderLookup.Provider registries()
    {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) throw new IllegalStateException("Demo items need a loaded world");
        return level.registryAccess();
    }
}
