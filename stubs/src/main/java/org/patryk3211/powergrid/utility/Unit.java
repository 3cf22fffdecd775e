// Stand-in for PowerGrid: the electrical units and their symbols, written from this project's calls; not the real API.
package org.patryk3211.powergrid.utility;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum Unit {
    VOLTAGE("V"), CURRENT("A"), POWER("W"), RESISTANCE("Ω"), ENERGY("J");

    private final String symbol;

    Unit(String symbol) {
        this.symbol = symbol;
    }

    public MutableComponent get() {
        return Component.literal(symbol);
    }
}
