// Stand-in for Create: a schedule step that tells the train what to do, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.schedule.destination;

import com.simibubi.create.content.trains.schedule.IScheduleInput;
import net.minecraft.nbt.CompoundTag;

public abstract class ScheduleInstruction implements IScheduleInput {
    protected CompoundTag data = new CompoundTag();

    @Override
    public CompoundTag getData() {
        return data;
    }
}
