// Stand-in for Create: its data maps, written from this project's calls; not the real API.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.data.datamaps.BlazeBurnerFuel;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public final class CreateDataMaps {
    public static final DataMapType<Item, BlazeBurnerFuel> REGULAR_BLAZE_BURNER_FUELS = new DataMapType<>(ResourceLocation.fromNamespaceAndPath("create", "regular_blaze_burner_fuels"), Registries.ITEM);
    public static final DataMapType<Item, BlazeBurnerFuel> SUPERHEATED_BLAZE_BURNER_FUELS = new DataMapType<>(ResourceLocation.fromNamespaceAndPath("create", "superheated_blaze_burner_fuels"), Registries.ITEM);

    private CreateDataMaps() {
    }
}
