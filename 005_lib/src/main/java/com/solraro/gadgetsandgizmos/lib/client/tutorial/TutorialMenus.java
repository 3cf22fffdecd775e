/*
 * Builds sandboxed copies of container menus, so a tutorial can let the player click through a
 * real menu screen without touching the live menu's containers. copy clones the screen's menu with
 * detach, which copies every instance field into a new object made without a constructor and then
 * resets the bookkeeping fields. instance then rewires that copy: each slot is rebuilt over one
 * fresh SimpleContainer per original container, Container fields are pointed at those same copies,
 * and data fields and data slots are decoupled. Only menus recorded in INSTANCED count as
 * sandboxed, and activate must select one before click forwards anything to it.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.mixin.MenuScreensInvoker;
import com.solraro.gadgetsandgizmos.lib.mixin.TutorialMenuDataAccess;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class TutorialMenus {
    /**
     * Holds menus already rewired by instance; because it is weakly keyed, a discarded sandbox
     * menu can be collected without being removed here.
     */
    private static final Set<AbstractContainerMenu> INSTANCED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * This is the sandbox menu that click routes to. activate sets it and deactivate clears it;
     * while it is null every click is dropped.
     */
    private static AbstractContainerMenu active;

    private TutorialMenus() {}

    /**
     * Returns a screen of the type registered for the menu, built over a detached sandbox copy and
     * the player's inventory. It returns null when there is no player, when getType throws for a
     * menu without a type, or when no constructor is registered. Reflection and runtime failures
     * are logged and also give null, so callers only need to check for null.
     */
    public static Screen copy(AbstractContainerScreen<?> screen) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return null;
        var menu = screen.getMenu();
        MenuType<?> type;
        try {
            type = menu.getType();
        } catch (UnsupportedOperationException err) {
            return null;
        }
        var constructor = MenuScreensInvoker.gadgetsngizmos$getConstructor(type);
        if (constructor == null) return null;
        try {
            var detached = detach(menu);
            return constructor.create(detached, minecraft.player.getInventory(), screen.getTitle());
        } catch (ReflectiveOperationException | RuntimeException err) {
            LogUtils.getLogger().warn("Could not create a tutorial sandbox for {}", screen.getClass().getName(), err);
            return null;
        }
    }

    public static AbstractContainerMenu menu(Screen screen) {
        return screen instanceof AbstractContainerScreen<?> container ? container.getMenu() : null;
    }

    public static boolean instanced(AbstractContainerMenu menu) {
        return menu != null && INSTANCED.contains(menu);
    }

    /**
     * A TutorialSlot reports its own flag, because after instancing its container is a copy rather
     * than the player's inventory. Any other slot counts as a player slot only when it points at
     * the local player's inventory.
     */
    public static boolean playerSlot(Slot slot) {
        if (slot instanceof TutorialSlot tutorial) return tutorial.playerSlot();
        var player = Minecraft.getInstance().player;
        return player != null && slot.container == player.getInventory();
    }

    /**
     * Rewires a menu in place, and does so once per menu: a second call returns at once. It throws
     * for the player's currently open menu.
     */
    public static void instance(AbstractContainerMenu menu) {
        if (menu == null || INSTANCED.contains(menu)) return;
        var player = Minecraft.getInstance().player;
        if (player != null && menu == player.containerMenu) {
            throw new IllegalStateException("The player's open menu cannot be instanced");
        }
        var access = (TutorialMenuDataAccess) menu;
        // The slots are snapshotted first because the loop below rebuilds menu.slots from empty.
        var originals = List.copyOf(menu.slots);
        menu.slots.clear();
        access.gadgetsngizmos$lastSlots().clear();
        access.gadgetsngizmos$remoteSlots().clear();
        // This map is keyed by identity and gives each original container a single copy. Slots
        // that shared a container therefore still share one copy; for example, every chest slot of
        // a menu lands in one SimpleContainer.
        var storage = new IdentityHashMap<Container, Container>();
        for (var original : originals) {
            var slot = instancedSlot(original, storage);
            // Each slot's index is reset to its position in the new list. lastSlots and
            // remoteSlots get one EMPTY entry per slot, so all three lists keep the same length.
            slot.index = menu.slots.size();
            menu.slots.add(slot);
            access.gadgetsngizmos$lastSlots().add(ItemStack.EMPTY);
            access.gadgetsngizmos$remoteSlots().add(ItemStack.EMPTY);
        }
        // Fields holding a container that no slot used get null from the map, and replaceFields
        // leaves those fields unchanged.
        replaceFields(menu, Container.class, storage::get);
        menu.setCarried(ItemStack.EMPTY);
        decoupleData(menu);
        // The menu is marked only after every step succeeds, so an exception above leaves it
        // unmarked.
        INSTANCED.add(menu);
    }

    /**
     * Only an instanced menu can become active; passing any other menu clears the active one.
     */
    static void activate(AbstractContainerMenu menu) {
        active = instanced(menu) ? menu : null;
    }

    static void deactivate() {
        active = null;
    }

    /**
     * SWAP, THROW and CLONE clicks are ignored. Other slot ids outside 0 to size-1 are dropped,
     * except for QUICK_CRAFT, whose drag steps need not name a real slot. Exceptions from the menu
     * are logged, not thrown.
     */
    public static void click(int slotId, int button, ClickType type, Player player) {
        var menu = active;
        if (menu == null || type == ClickType.SWAP || type == ClickType.THROW || type == ClickType.CLONE) return;
        if (type != ClickType.QUICK_CRAFT && (slotId < 0 || slotId >= menu.slots.size())) return;
        try {
            menu.clicked(slotId, button, type, player);
        } catch (RuntimeException err) {
            LogUtils.getLogger().warn("Tutorial sandbox click failed", err);
        }
    }

    /**
     * Sums stack counts on one side only, player or menu-owned; for example, slots holding 64, 10
     * and 1 give 75. It returns -1 when the screen has no container menu.
     */
    public static int itemCount(Screen screen, boolean playerSlots) {
        var menu = menu(screen);
        if (menu == null) return -1;
        int res = 0;
        for (var slot : menu.slots) {
            if (playerSlot(slot) == playerSlots) res += slot.getItem().getCount();
        }
        return res;
    }

    /**
     * Maps target ids to screen boxes in insertion order. Each active slot gets an 18 by 18 box
     * starting one pixel up and left of its item position; with gui left 100 and slot x 8, the box
     * starts at x 107. Two extra boxes, the unions of all menu-owned and all player slots, are
     * added only when such slots exist.
     */
    public static Map<String, TutorialRegion> slotTargets(Screen screen) {
        var res = new LinkedHashMap<String, TutorialRegion>();
        if (!(screen instanceof AbstractContainerScreen<?> container)) return res;
        res.put("screen/container", new TutorialRegion(
            container.getGuiLeft(), container.getGuiTop(), container.getXSize(), container.getYSize()));
        TutorialRegion own = null, player = null;
        var slots = container.getMenu().slots;
        for (int idx = 0; idx < slots.size(); idx++) {
            var slot = slots.get(idx);
            // Inactive slots get no box and stay out of both unions.
            if (!slot.isActive()) continue;
            var region = new TutorialRegion(
                container.getGuiLeft() + slot.x - 1, container.getGuiTop() + slot.y - 1, 18, 18);
            res.put("slot/" + idx, region);
            if (playerSlot(slot)) player = player == null ? region : player.union(region);
            else own = own == null ? region : own.union(region);
        }
        if (own != null) res.put("slots/container", own);
        if (player != null) res.put("slots/player", player);
        return res;
    }

    /**
     * allocateInstance creates an object of the live menu's exact class without running a
     * constructor. The loop then copies every non-static field up the class chain by reference, so
     * the copy at first shares everything with the live menu.
     */
    private static AbstractContainerMenu detach(AbstractContainerMenu live)
        throws ReflectiveOperationException {
        var unsafeClass = Class.forName("sun.misc.Unsafe");
        var theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        var copy = (AbstractContainerMenu) unsafeClass.getMethod("allocateInstance", Class.class)
            .invoke(theUnsafe.get(null), live.getClass());
        for (Class<?> type = live.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (var field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(copy, field.get(live));
            }
        }
        set(copy, "slots", NonNullList.create());
        set(copy, "lastSlots", NonNullList.create());
        set(copy, "remoteSlots", NonNullList.create());
        set(copy, "dataSlots", new ArrayList<>(((TutorialMenuDataAccess) live).gadgetsngizmos$dataSlots()));
        set(copy, "remoteDataSlots", new IntArrayList());
        set(copy, "quickcraftSlots", new HashSet<>());
        set(copy, "containerListeners", new ArrayList<>());
        set(copy, "synchronizer", null);
        set(copy, "carried", ItemStack.EMPTY);
        set(copy, "remoteCarried", ItemStack.EMPTY);
        // The copy takes the live slot objects only until instance wraps each one and rebuilds the
        // list. dataSlots, by contrast, is a new list still holding the live DataSlot objects,
        // which decoupleData replaces.
        copy.slots.addAll(live.slots);
        instance(copy);
        return copy;
    }

    /**
     * Names are looked up on AbstractContainerMenu itself, so they must match that class's
     * declared fields at runtime; otherwise NoSuchFieldException reaches copy, which logs it and
     * returns null.
     */
    private static void set(AbstractContainerMenu menu, String name, Object val)
        throws ReflectiveOperationException {
        var field = AbstractContainerMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(menu, val);
    }

    /**
     * When the slot's container index is in range, the slot is backed by a new, empty
     * SimpleContainer sized like the original. If the index is out of range, or querying the
     * container throws, the single-argument TutorialSlot is used instead.
     */
    private static TutorialSlot instancedSlot(Slot original,
                                              Map<Container, Container> storage) {
        int index = original.getContainerSlot();
        try {
            int size = original.container.getContainerSize();
            if (index >= 0 && index < size) {
                return new TutorialSlot(original, storage.computeIfAbsent(
                    original.container, container -> new SimpleContainer(size)), index);
            }
        } catch (RuntimeException err) {
            LogUtils.getLogger().debug("Tutorial slot uses its own storage", err);
        }
        return new TutorialSlot(original);
    }

    /**
     * Walks the menu's classes down to, but not including, AbstractContainerMenu. A field is
     * checked when its declared type and kind are related in either direction, so Object fields
     * are checked too. It is replaced only when its value is a kind and the result is non-null and
     * fits the declared type; a field whose value cannot be read or replaced is left as it is.
     */
    private static <T> void replaceFields(AbstractContainerMenu menu, Class<T> kind,
                                          Function<T, T> copy) {
        for (Class<?> type = menu.getClass(); type != null && type != AbstractContainerMenu.class;
             type = type.getSuperclass()) {
            for (var field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                    || (!kind.isAssignableFrom(field.getType()) && !field.getType().isAssignableFrom(kind))) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    var val = field.get(menu);
                    if (!kind.isInstance(val)) continue;
                    T next = copy.apply(kind.cast(val));
                    if (next != null && field.getType().isInstance(next)) field.set(menu, next);
                } catch (ReflectiveOperationException | RuntimeException err) {
                    LogUtils.getLogger().debug("Tutorial menu field {} stays shared", field.getName(), err);
                }
            }
        }
    }

    /**
     * One map serves both passes, so a ContainerData reached through a field and through a
     * DataSlot becomes the same copy in both places.
     */
    private static void decoupleData(AbstractContainerMenu menu) {
        var copies = new IdentityHashMap<ContainerData, ContainerData>();
        replaceFields(menu, ContainerData.class, data -> copies.computeIfAbsent(data, TutorialMenus::copyData));
        var slots = ((TutorialMenuDataAccess) menu).gadgetsngizmos$dataSlots();
        for (int idx = 0; idx < slots.size(); idx++) slots.set(idx, copyDataSlot(slots.get(idx), copies));
    }

    /**
     * Copies the values as they are at this moment; later changes to the source are not seen.
     */
    private static ContainerData copyData(ContainerData data) {
        var copy = new SimpleContainerData(data.getCount());
        for (int idx = 0; idx < data.getCount(); idx++) copy.set(idx, data.get(idx));
        return copy;
    }

    /**
     * Finds a ContainerData field and an int field by reflection and rebuilds the slot over that
     * data's copy at the same index. If several int fields exist, the last one read wins. Any
     * other slot, or a reflection failure, gives a standalone slot holding the current value.
     */
    private static DataSlot copyDataSlot(DataSlot slot,
                                         Map<ContainerData, ContainerData> copies) {
        try {
            ContainerData data = null;
            Integer index = null;
            for (var field : slot.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                if (field.get(slot) instanceof ContainerData found) data = found;
                else if (field.getType() == int.class) index = field.getInt(slot);
            }
            if (data != null && index != null) {
                return DataSlot.forContainer(copies.computeIfAbsent(data, TutorialMenus::copyData), index);
            }
        } catch (ReflectiveOperationException | RuntimeException err) {
            LogUtils.getLogger().debug("Tutorial data slot copied by value", err);
        }
        var copy = DataSlot.standalone();
        copy.set(slot.get());
        return copy;
    }
}
