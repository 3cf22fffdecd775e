// Stand-in for PowerGrid: the mod's item data components, written from this project's calls; not the real API.
package org.patryk3211.powergrid.collections;

import java.util.function.Supplier;
import net.minecraft.core.component.DataComponentType;

public final class ModdedDataComponents {
    private static final DataComponentType<Integer> CHARGE = new DataComponentType<>("powergrid:portable_battery_charge");
    /** The charge a portable battery holds, in FE. */
    public static final Supplier<DataComponentType<Integer>> PORTABLE_BATTERY_CHARGE = () -> CHARGE;

    private ModdedDataComponents() {
    }
}
