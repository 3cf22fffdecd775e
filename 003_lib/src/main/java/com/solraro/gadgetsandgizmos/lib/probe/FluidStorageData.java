/*
 * Exposes a block entity's fluid storage as graph ports: read-only level, fill and capacity values
 * computed from the main handler, plus writable fuel and pump fluid selections. Reads go through
 * readGraphValue, which totals the handler's tanks by fluid registry id. Writes resolve the
 * requested name with FluidSelection and pass real changes to the select callback. The choices
 * offered for both writable ports merge fluids stocked in the main handler and the extra sources,
 * cached per clock value, with the current selections, and the schema revision is a hash of those
 * choices.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.inventory.FluidSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Read-only fluid levels plus mutable fuel and pump fluid selections. */
public final class FluidStorageData implements BlockEntityDataProvider {

    private static final Map<String, String> READABLE = GraphPortOrder.ports(
            "fluid_levels", "map",
            "fluid_fill_levels", "map",
            "fluid_amount", "number",
            "fluid_capacity", "number",
            "fluid_fill", "number",
            "pump_fluid", "string",
            "fuel_fluid", "string");

    private static final Map<String, String> WRITABLE = GraphPortOrder.ports(
            "pump_fluid", "string",
            "fuel_fluid", "string");

    private final Supplier<? extends IFluidHandler> storage;
    /**
     * Capacity comes from its own supplier, not from the handler, so reported levels can exceed
     * it.
     */
    private final LongSupplier capacity;
    private final Supplier<? extends Collection<? extends IFluidHandler>> sources;
    private final Supplier<String> fuel;
    private final Supplier<String> pump;
    private final BiConsumer<Boolean, String> select;
    private final LongSupplier clock;

    /**
     * Cache of stocked fluid ids, rebuilt when the clock value differs from choicesTick;
     * selections are kept out of it so a changed selection shows at once.
     */
    private long choicesTick;
    private List<String> storedChoices;

    public FluidStorageData(
            Supplier<? extends IFluidHandler> storage, LongSupplier capacity,
            Supplier<? extends Collection<? extends IFluidHandler>> sources,
            Supplier<String> fuel, Supplier<String> pump,
            BiConsumer<Boolean, String> select, LongSupplier clock) {
        this.storage = storage;
        this.capacity = capacity;
        this.sources = sources;
        this.fuel = fuel;
        this.pump = pump;
        this.select = select;
        this.clock = clock;
    }

    @Override
    public Map<String, String> graphReadableData() {
        return READABLE;
    }

    @Override
    public Map<String, String> graphWritableData() {
        return WRITABLE;
    }

    /** The fluids currently stocked (cached per tick), plus the selected fuel and pump fluids. */
    private List<String> options() {
        long now = clock.getAsLong();
        // The null check covers the first call, when choicesTick still holds 0 and could match a
        // clock reading of 0.
        if (storedChoices == null || choicesTick != now) {
            TreeSet<String> ids = new TreeSet<>();
            ids.addAll(levels(storage.get()).keySet());
            for (IFluidHandler source : sources.get())
                ids.addAll(levels(source).keySet());
            storedChoices = List.copyOf(ids);
            choicesTick = now;
        }
        // A fresh sorted copy is needed because storedChoices is immutable and must stay
        // selection-free.
        TreeSet<String> ids = new TreeSet<>(storedChoices);
        // A blank selection means none and is not listed; with water stocked and lava selected as
        // fuel the result is Any, lava id, water id, sorted by id.
        if (!fuel.get().isBlank()) ids.add(fuel.get());
        if (!pump.get().isBlank()) ids.add(pump.get());
        // Any is listed first.
        List<String> choices = new ArrayList<>();
        choices.add("Any");
        choices.addAll(ids);
        return List.copyOf(choices);
    }

    @Override
    public Map<String, List<String>> graphWritableOptions() {
        List<String> options = options();
        return Map.of("pump_fluid", options, "fuel_fluid", options);
    }

    @Override
    public long graphDataSchemaRevision() {
        // FNV-1a-style hash over the choice list; the extra multiply after each option marks the
        // boundary between options, so a change in the offered choices generally changes the
        // revision.
        long revision = 0xcbf29ce484222325L;
        for (String option : options()) {
            for (int i = 0; i < option.length(); i++)
                revision = (revision ^ option.charAt(i)) * 0x100000001b3L;
            revision *= 0x100000001b3L;
        }
        return revision;
    }

    @Override
    public GraphValue readGraphValue(String name) {
        if ("fuel_fluid".equals(name)) return GraphValue.string(fuel.get());
        if ("pump_fluid".equals(name)) return GraphValue.string(pump.get());
        // Unknown port names yield null.
        if (!READABLE.containsKey(name)) return null;
        Map<String, Long> levels = levels(storage.get());
        // A negative capacity is clamped to 0, and every fill value is then 0.0 instead of a
        // division by zero.
        long size = Math.max(0, capacity.getAsLong());
        double amount = levels.values().stream().mapToDouble(Long::doubleValue).sum();
        return switch (name) {
            case "fluid_levels" -> GraphValue.map(levels);
            case "fluid_fill_levels" -> {
                Map<String, Double> fill = new LinkedHashMap<>();
                levels.forEach((fluid, level) ->
                        fill.put(fluid, size == 0 ? 0.0 : Math.min(1.0, level.doubleValue() / size)));
                yield GraphValue.map(fill);
            }
            case "fluid_amount" -> GraphValue.number(amount);
            case "fluid_capacity" -> GraphValue.number(size);
            case "fluid_fill" -> GraphValue.number(size == 0 ? 0.0 : Math.min(1.0, amount / size));
            default -> null;
        };
    }

    @Override
    public boolean writeGraphValue(String name, GraphValue value) {
        // Only the two selection ports accept a value, and only a string one.
        if (!WRITABLE.containsKey(name) || value == null || !"string".equals(value.type())) return false;
        Optional<String> resolved = FluidSelection.resolve(value.asString());
        boolean isFuel = "fuel_fluid".equals(name);
        if (resolved.isEmpty()) return false;
        // Reselecting the current fluid skips the callback but still reports success.
        if (resolved.get().equals(isFuel ? fuel.get() : pump.get())) return true;
        // The boolean is true for the fuel selection and false for the pump.
        select.accept(isFuel, resolved.get());
        return true;
    }

    /**
     * Sums tank amounts per fluid id in id order, so two water tanks of 500 and 250 give one water
     * entry of 750; a null handler or empty tanks add nothing.
     */
    private static Map<String, Long> levels(IFluidHandler handler) {
        Map<String, Long> levels = new TreeMap<>();
        if (handler == null) return levels;
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack stored = handler.getFluidInTank(i);
            if (stored.isEmpty()) continue;
            levels.merge(BuiltInRegistries.FLUID.getKey(stored.getFluid()).toString(),
                    (long) stored.getAmount(), Long::sum);
        }
        return levels;
    }
}
