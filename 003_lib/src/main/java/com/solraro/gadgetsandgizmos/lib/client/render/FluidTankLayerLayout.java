/*
 * Each layer's thickness is its share of the total stored amount, scaled by the fill fraction, so
 * together the layers span exactly the fill fraction of the height. Liquid layers grow up from 0,
 * and gas layers start at 1 minus the total gas thickness and end at the top.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Stacks every fluid in a tank into vertical layers as fractions of the tank
 * height. Liquids fill upward from the bottom, densest first; gases occupy the
 * top portion.
 */
public final class FluidTankLayerLayout {
    private FluidTankLayerLayout() {
    }

    /**
     * bottom and top are fractions of the tank height, between 0 and 1.
     */
    public record Layer(FluidStack fluid, double bottom, double top) {
    }

    public static List<Layer> layout(IFluidHandler storage, long capacity,
                                     float fillFraction) {
        // capacity is checked here only for being positive, and heights come from the stored
        // amounts, not from capacity.
        if (storage == null || capacity <= 0L || !Float.isFinite(fillFraction)
            || fillFraction <= 0.0F) return List.of();
        List<FluidStack> fluids = new ArrayList<>();
        long amount = 0L;
        for (int idx = 0, tanks = storage.getTanks(); idx < tanks; idx++) {
            FluidStack stack = storage.getFluidInTank(idx);
            if (stack.isEmpty()) continue;
            amount += stack.getAmount();
            // Copies keep the returned layers from sharing stacks with the handler.
            fluids.add(stack.copy());
        }
        if (amount == 0L) return List.of();
        // false sorts before true, so liquids come before gases, and each group is then ordered by
        // density, highest first, which puts the densest liquid at the bottom.
        fluids.sort(Comparator.comparing(FluidTankLayerLayout::gas)
            .thenComparing(Comparator.comparingInt((FluidStack entry) ->
                entry.getFluid().getFluidType().getDensity(entry)).reversed()));

        long gasAmount = 0L;
        for (FluidStack stack : fluids) {
            if (gas(stack)) gasAmount += stack.getAmount();
        }
        double fill = Math.min(1.0D, fillFraction);
        double liquid = 0.0D;
        // Example: fill 0.5, total 1000 and gas 200 start the gas region at 1 - 0.1 = 0.9, while
        // an 800 liquid layer spans 0 to 0.4.
        double vapor = 1.0D - fill * gasAmount / amount;
        List<Layer> layers = new ArrayList<>(fluids.size());
        for (FluidStack stack : fluids) {
            double height = fill * stack.getAmount() / amount;
            double bottom = gas(stack) ? vapor : liquid;
            // Caps rounding overshoot so that no top exceeds 1.
            double top = Math.min(1.0D, bottom + height);
            layers.add(new Layer(stack, bottom, top));
            if (gas(stack)) vapor = top;
            else liquid = top;
        }
        return List.copyOf(layers);
    }

    private static boolean gas(FluidStack stack) {
        return stack.getFluid().getFluidType().isLighterThanAir();
    }
}
