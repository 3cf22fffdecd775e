// Stand-in for Create: a schedule instruction or condition (its id, data and configuration widgets), written from this project's calls; not the real API.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface IScheduleInput {
    ResourceLocation getId();

    CompoundTag getData();

    default void initConfigurationWidgets(ModularGuiLineBuilder builder) {
    }

    default int slotsTargeted() {
        return 0;
    }
}
