// Stand-in for Create: the steam boiler state of a tank's controller (heat, water supply, levels), written from this project's calls; not the real API.
package com.simibubi.create.content.fluids.tank;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

public class BoilerData {
    /** Create's highest boiler level. */
    private static final int MAX_LEVEL = 18;

    public boolean passiveHeat;
    /** Set to make the boiler recount its heat on the next update. */
    public boolean needsHeatLevelUpdate;
    /** How many steam engines sit on the boiler. */
    public int attachedEngines;
    public int activeHeat;
    public float waterSupply;
    private int maxHeatForSize;
    private int maxHeatForWater;
    /** The lowest and highest level the gauges show. */
    private int minValue;
    private int maxValue;

    public boolean isActive() {
        return passiveHeat || activeHeat > 0;
    }

    public boolean isPassive() {
        return passiveHeat && activeHeat == 0;
    }

    public int getMaxHeatLevelForBoilerSize(int boilerSize) {
        return Math.min(MAX_LEVEL, boilerSize / 4);
    }

    public int getMaxHeatLevelForWaterSupply() {
        return Math.min(MAX_LEVEL, Mth.ceil(waterSupply) / 10);
    }

    /** The level the boiler runs at: its heat, capped by its size and its water. */
    public int getActualHeat(int boilerSize) {
        return Math.min(activeHeat, Math.min(getMaxHeatLevelForBoilerSize(boilerSize), getMaxHeatLevelForWaterSupply()));
    }

    /** One boiler update on the tank's controller: the supply counts up to what a creative tank feeds, then the caps and range are worked out. */
    public void tick(FluidTankBlockEntity controller) {
        int boilerSize = controller.width * controller.width * controller.height;
        waterSupply = Math.min(waterSupply, 200.0f);
        maxHeatForSize = getMaxHeatLevelForBoilerSize(boilerSize);
        maxHeatForWater = getMaxHeatLevelForWaterSupply();
        minValue = 0;
        maxValue = getActualHeat(boilerSize);
    }

    public MutableComponent getHeatLevelTextComponent() {
        return Component.translatable("create.boiler.lvl", String.valueOf(Math.min(activeHeat, Math.min(maxHeatForWater, maxHeatForSize))));
    }

    /** The tooltip bar up to the given level. */
    public MutableComponent barComponent(int level) {
        return Component.literal("|".repeat(Math.max(0, level)));
    }

    /** The display-board bar up to the given level. */
    public MutableComponent blockComponent(int level) {
        return Component.literal("\u2588".repeat(Math.max(0, level)));
    }
}
