// Stand-in for Create: a schedule condition the train waits for, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.schedule.condition;

import com.simibubi.create.content.trains.schedule.IScheduleInput;
import net.minecraft.nbt.CompoundTag;

public abstract class ScheduleWaitCondition implements IScheduleInput {
    protected CompoundTag data = new CompoundTag();

    @Override
    public CompoundTag getData() {
        return data;
    }
}
