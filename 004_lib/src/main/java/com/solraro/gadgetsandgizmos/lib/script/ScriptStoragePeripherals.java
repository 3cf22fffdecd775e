/*
 * Exposes a storage block entity to scripts as methods bound on a ScriptMethods object. bind
 * checks once which item, fluid and energy resources the target has, binds only those method
 * groups and returns their type names. Every bound method calls access again on each call, so a
 * removed or unloaded block entity fails with a ScriptException. Item calls go through Inventory,
 * which joins several item handlers or pins one slot; script slot numbers are 1-based.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.inventory.ContainerDataSource;
import com.solraro.gadgetsandgizmos.lib.inventory.ItemTransfers;
import com.solraro.gadgetsandgizmos.lib.inventory.ResourceRouting;
import com.solraro.gadgetsandgizmos.lib.probe.ContainerData;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

public final class ScriptStoragePeripherals {
   public record Target(BlockEntity blockEntity, net.minecraft.core.Direction side) {}
   private ScriptStoragePeripherals() {}

   /**
    * lookup resolves the peripheral name that push and pull methods receive; the returned set is
    * empty when the target offers no resource.
    */
   public static Set<String> bind(ScriptMethods methods, Target target, java.util.function.Function<String, Target> lookup) {
      ResourceRouting.Pool pool = access(target);
      Set<String> types = new LinkedHashSet<>();
      if (!pool.items().isEmpty()) {
         types.add("inventory");
         methods.bind("size", args -> new Object[]{inventory(target).getSlots()});
         // Keys are 1-based slot numbers and empty slots are left out, so a stack in internal slot
         // 0 appears under key 1.
         methods.bind("list", args -> { IItemHandler inventory = inventory(target); Map<Integer, Object> items = new LinkedHashMap<>(); for (int idx = 0; idx < inventory.getSlots(); idx++) { ItemStack stack = inventory.getStackInSlot(idx); if (!stack.isEmpty()) items.put(idx + 1, item(stack, false)); } return new Object[]{items}; });
         methods.bind("getItemDetail", args -> { IItemHandler inventory = inventory(target); ItemStack stack = inventory.getStackInSlot(slot(args, 0, inventory.getSlots())); return new Object[]{stack.isEmpty() ? null : item(stack, true)}; });
         methods.bind("getItemLimit", args -> { IItemHandler inventory = inventory(target); return new Object[]{inventory.getSlotLimit(slot(args, 0, inventory.getSlots()))}; });
         methods.bind("pushItems", args -> new Object[]{moveItems(target, remote(lookup, args), args)});
         methods.bind("pullItems", args -> new Object[]{moveItems(remote(lookup, args), target, args)});
      }
      if (!pool.fluids().isEmpty()) {
         types.add("fluid_storage");
         // idx counts every tank across all handlers, empty ones included, so numbering stays
         // stable; only non-empty tanks are reported.
         methods.bind("tanks", args -> { Map<Integer, Object> tanks = new LinkedHashMap<>(); int idx = 0; for (var handler : access(target).fluids()) for (int tank = 0; tank < handler.getTanks(); tank++) { idx++; var fluid = handler.getFluidInTank(tank); if (!fluid.isEmpty()) tanks.put(idx, Map.of("name", BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString(), "amount", fluid.getAmount())); } return new Object[]{tanks}; });
         methods.bind("pushFluid", args -> new Object[]{moveFluids(target, remote(lookup, args), args)});
         methods.bind("pullFluid", args -> new Object[]{moveFluids(remote(lookup, args), target, args)});
      }
      // Summing as long keeps several storages near Integer.MAX_VALUE from overflowing the total.
      if (!pool.energy().isEmpty()) { types.add("energy_storage"); methods.bind("getEnergy", args -> new Object[]{access(target).energy().stream().mapToLong(IEnergyStorage::getEnergyStored).sum()}); methods.bind("getEnergyCapacity", args -> new Object[]{access(target).energy().stream().mapToLong(IEnergyStorage::getMaxEnergyStored).sum()}); }
      // These methods depend on the block entity type, not the resource pool, so they are bound
      // independently.
      if (target.blockEntity() instanceof ContainerDataSource) {
         methods.bind("getData", args -> new Object[]{ContainerData.capture(target.blockEntity(), target.side()).values()});
         methods.bind("getItems", args -> new Object[]{ContainerData.capture(target.blockEntity(), target.side()).items()});
         methods.bind("getItemCount", args -> new Object[]{ContainerData.capture(target.blockEntity(), target.side()).itemCount()});
         methods.bind("getItemCapacity", args -> new Object[]{ContainerData.capture(target.blockEntity(), target.side()).itemCapacity()});
      }
      return Set.copyOf(types);
   }

   private static Target remote(java.util.function.Function<String, Target> lookup, List<Object> args) {
      // The peripheral name must be the first argument; an unknown name throws.
      if (args.isEmpty() || !(args.getFirst() instanceof String name)) throw new ScriptException("Expected a peripheral name");
      Target target = lookup.apply(name); if (target == null) throw new ScriptException("Peripheral is unavailable: " + name); return target;
   }
   private static ResourceRouting.Pool access(Target target) { if (target == null || target.blockEntity() == null || target.blockEntity().isRemoved() || target.blockEntity().getLevel() == null) throw new ScriptException("Storage is no longer available"); return ContainerData.resources(target.blockEntity(), target.side()); }
   private static IItemHandler inventory(Target target) { return new Inventory(access(target).items(), -1); }
   /**
    * Accepts a whole number from 1 to size and returns it 0-based: 2.0 gives 1, while 2.5, 0 or
    * size+1 throw.
    */
   private static int slot(List<Object> args, int idx, int size) { if (idx >= args.size() || !(args.get(idx) instanceof Number n) || n.doubleValue() != n.intValue() || n.intValue() < 1 || n.intValue() > size) throw new ScriptException("Slot is out of range"); return ((Number) args.get(idx)).intValue() - 1; }
   /**
    * A missing or null limit means no limit. Negative or fractional values throw, and larger
    * values are clamped, so 1e12 becomes 2147483647.
    */
   private static int limit(List<Object> args, int idx) { if (args.size() <= idx || args.get(idx) == null) return Integer.MAX_VALUE; if (!(args.get(idx) instanceof Number n) || n.doubleValue() < 0 || n.doubleValue() != Math.floor(n.doubleValue())) throw new ScriptException("Invalid transfer limit"); return (int) Math.min(Integer.MAX_VALUE, ((Number) args.get(idx)).doubleValue()); }
   /**
    * Arguments are name, source slot, optional limit and optional target slot. The same block
    * entity and side with no target slot, or the same slot, returns 0 without moving. Otherwise
    * the source is pinned to its one slot, and a target slot of -1 leaves the whole target
    * inventory open.
    */
   private static int moveItems(Target source, Target target, List<Object> args) { ResourceRouting.Pool from = access(source), to = access(target); IItemHandler sourceHandler = new Inventory(from.items(), -1), targetHandler = new Inventory(to.items(), -1); int sourceSlot = slot(args, 1, sourceHandler.getSlots()); int targetSlot = args.size() > 3 && args.get(3) != null ? slot(args, 3, targetHandler.getSlots()) : -1; if (source.blockEntity() == target.blockEntity() && source.side() == target.side() && (targetSlot == sourceSlot || targetSlot < 0)) return 0; return ItemTransfers.move(new Inventory(from.items(), sourceSlot), new Inventory(to.items(), targetSlot), stack -> true, limit(args, 2)); }
   /**
    * Arguments are name, optional limit and optional fluid registry id, which must match the key
    * string exactly.
    */
   private static int moveFluids(Target source, Target target, List<Object> args) { String filter = args.size() > 2 && args.get(2) instanceof String s ? s : null; return ResourceRouting.moveFluids(access(source), access(target), fluid -> filter == null || BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString().equals(filter), limit(args, 1)); }
   /**
    * Detail adds durability as the undamaged fraction: damage 25 of 250 gives 0.9.
    */
   private static Map<String, Object> item(ItemStack stack, boolean detail) { Map<String, Object> data = new LinkedHashMap<>(); data.put("name", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()); data.put("count", stack.getCount()); if (detail) { data.put("displayName", stack.getHoverName().getString()); data.put("maxCount", stack.getMaxStackSize()); Map<String, Boolean> tags = new LinkedHashMap<>(); stack.getTags().forEach(tag -> tags.put(tag.location().toString(), true)); data.put("tags", tags); if (stack.isDamageableItem()) { data.put("damage", stack.getDamageValue()); data.put("maxDamage", stack.getMaxDamage()); data.put("durability", 1.0 - (double) stack.getDamageValue() / stack.getMaxDamage()); } } return data; }

   /**
    * Joins a list of handlers into one slot range, or shows only the selected slot when selected
    * is not negative.
    */
   private static final class Inventory implements IItemHandler {
      private final List<IItemHandler> handlers; private final int selected;
      private Inventory(List<IItemHandler> handlers, int selected) { this.handlers = handlers; this.selected = selected; }
      @Override public int getSlots() { return selected >= 0 ? 1 : handlers.stream().mapToInt(IItemHandler::getSlots).sum(); }
      /**
       * Subtracts handler sizes in turn: with sizes 3 and 5, slot 4 maps to index 1 of the second
       * handler, and anything past the total throws. In selected mode the passed slot is ignored.
       */
      private Slot resolve(int slot) { int idx = selected >= 0 ? selected : slot; for (IItemHandler handler : handlers) { if (idx < handler.getSlots()) return new Slot(handler, idx); idx -= handler.getSlots(); } throw new ScriptException("Slot is out of range"); }
      @Override public ItemStack getStackInSlot(int slot) { Slot entry = resolve(slot); return entry.handler.getStackInSlot(entry.idx); }
      @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { Slot entry = resolve(slot); return entry.handler.insertItem(entry.idx, stack, simulate); }
      @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { Slot entry = resolve(slot); return entry.handler.extractItem(entry.idx, amount, simulate); }
      @Override public int getSlotLimit(int slot) { Slot entry = resolve(slot); return entry.handler.getSlotLimit(entry.idx); }
      @Override public boolean isItemValid(int slot, ItemStack stack) { Slot entry = resolve(slot); return entry.handler.isItemValid(entry.idx, stack); }
      private record Slot(IItemHandler handler, int idx) {}
   }
}
