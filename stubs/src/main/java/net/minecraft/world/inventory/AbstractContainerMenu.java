// Stand-in for Minecraft: an open menu of slots shared by server and client, written from this project's calls; not the real API.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final net.minecraft.core.NonNullList<Slot> slots = net.minecraft.core.NonNullList.create();
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> lastSlots = net.minecraft.core.NonNullList.create();
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> remoteSlots = net.minecraft.core.NonNullList.create();
    private final java.util.List<DataSlot> dataSlots = new java.util.ArrayList<>();
    private final it.unimi.dsi.fastutil.ints.IntList remoteDataSlots = new it.unimi.dsi.fastutil.ints.IntArrayList();
    private final java.util.Set<Slot> quickcraftSlots = new java.util.HashSet<>();
    private final java.util.List<Object> containerListeners = new java.util.ArrayList<>();
    private Object synchronizer;
    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack remoteCarried = net.minecraft.world.item.ItemStack.EMPTY;
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected AbstractContainerMenu() {
        this(null, 0);
    }

    /** The menu's type; a menu without one (the player's inventory) throws, as the game does. */
    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(net.minecraft.world.item.ItemStack.EMPTY);
        remoteSlots.add(net.minecraft.world.item.ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public net.minecraft.world.item.ItemStack getCarried() {
        return carried;
    }

    public void setCarried(net.minecraft.world.item.ItemStack stack) {
        carried = stack;
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    public static int getQuickcraftHeader(int button) {
        return button & 3;
    }

    /**
     * A click on a slot: PICKUP swaps or merges the carried stack with the slot's (right button: half / one),
     * QUICK_MOVE runs quickMoveStack; other kinds change nothing in the stand-in.
     */
    public void clicked(int slotId, int button, ClickType clickType, net.minecraft.world.entity.player.Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
            return;
        }
        if (clickType != ClickType.PICKUP) {
            return;
        }
        net.minecraft.world.item.ItemStack held = slot.getItem();
        if (carried.isEmpty()) {
            if (!held.isEmpty() && slot.mayPickup(player)) {
                int amount = button == 0 ? held.getCount() : (held.getCount() + 1) / 2;
                carried = slot.remove(amount);
                slot.onTake(player, carried);
            }
        } else if (slot.mayPlace(carried)) {
            if (held.isEmpty() || net.minecraft.world.item.ItemStack.isSameItemSameComponents(held, carried)) {
                net.minecraft.world.item.ItemStack moving = button == 0 ? carried : carried.copyWithCount(1);
                net.minecraft.world.item.ItemStack left = slot.safeInsert(moving);
                int placed = moving.getCount() - left.getCount();
                carried = placed == carried.getCount() ? net.minecraft.world.item.ItemStack.EMPTY
                    : carried.copyWithCount(carried.getCount() - placed);
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = held;
            }
        }
    }

    /** Sends changed slots to the client; the stand-in has no client. */
    public void broadcastChanges() {
    }

    /** Whether a double-click gathering the stack may take from the slot. */
    public boolean canTakeItemForPickAll(net.minecraft.world.item.ItemStack stack, Slot slot) {
        return true;
    }

    /** Whether a drag may spread into the slot. */
    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** Called when the player closes the menu. */
    public void removed(net.minecraft.world.entity.player.Player player) {
    }
}
